/** Stand-in for the youth Banner library (not served by any registry): tap callback of a Banner. */
package com.youth.banner.listener;

public interface OnBannerListener {

    /** Called with the index (from 0) of the tapped image in the list given to setImages. */
    void OnBannerClick(int position);
}
