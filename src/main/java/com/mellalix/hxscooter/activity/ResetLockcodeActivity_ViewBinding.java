/*
 * Binds ResetLockcodeActivity to its layout. It fills the three input fields and the info view
 * from the view tree and sends reset-button clicks to onViewClicked; unbind undoes both, once.
 */
package com.mellalix.hxscooter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mellalix.hxscooter.R;

public class ResetLockcodeActivity_ViewBinding implements Unbinder {
  private ResetLockcodeActivity target;

  private View btnReset;

  @UiThread
  public ResetLockcodeActivity_ViewBinding(ResetLockcodeActivity target) {
    // Searches from the decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ResetLockcodeActivity_ViewBinding(final ResetLockcodeActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is of another class.
    target.mEdtOriginPassword = Utils.findRequiredViewAsType(source, R.id.edt_origin_password, "field 'mEdtOriginPassword'", EditText.class);
    target.mEdtNewPassword = Utils.findRequiredViewAsType(source, R.id.edt_new_password, "field 'mEdtNewPassword'", EditText.class);
    target.mEdtReNewPassword = Utils.findRequiredViewAsType(source, R.id.edt_renew_password, "field 'mEdtReNewPassword'", EditText.class);
    target.mTvInfo = Utils.findRequiredViewAsType(source, R.id.tv_info, "field 'mTvInfo'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_reset, "method 'onViewClicked'");
    btnReset = view;
    // Debouncing drops a second tap that arrives before the first is handled, so a quick double
    // tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ResetLockcodeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first makes a repeated unbind throw at the check above.
    this.target = null;

    target.mEdtOriginPassword = null;
    target.mEdtNewPassword = null;
    target.mEdtReNewPassword = null;
    target.mTvInfo = null;

    // Removing the listener lets the button drop its captured reference to the activity.
    btnReset.setOnClickListener(null);
    btnReset = null;
  }
}
