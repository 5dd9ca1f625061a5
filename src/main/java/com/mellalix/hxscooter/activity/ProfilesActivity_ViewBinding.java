/*
 * Binds a ProfilesActivity to its layout. It looks up seven display views and stores them in the
 * activity's fields, then finds nine clickable row containers and routes each row's click to one
 * activity method, such as setAvatar, setNickname or quit. The binding keeps its own reference to
 * the activity and to each clickable row so that unbind can detach the listeners later.
 * Construction must run on the UI thread after the activity's content view exists, and unbind
 * works only once; a second call throws.
 */
package com.mellalix.hxscooter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.util.CircleImageView;

public class ProfilesActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; unbind treats a null value as a sign that the
   * bindings were already cleared.
   */
  private ProfilesActivity target;

  /**
   * Row views are kept only so unbind can remove their click listeners; the activity itself never
   * receives them.
   */
  private View layoutProfileAvatar;

  private View layoutProfileSex;

  private View layoutProfileNickname;

  private View layoutProfileEmail;

  private View layoutProfileBirthday;

  private View layoutProfileHeight;

  private View layoutProfileWeight;

  private View layoutProfileResetpwd;

  private View layoutProfileQuit;

  @UiThread
  public ProfilesActivity_ViewBinding(ProfilesActivity target) {
    // Searches from the window's decor view, so every id below must be in the activity's inflated
    // hierarchy; use this only after the content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfilesActivity_ViewBinding(final ProfilesActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the requested class; the
    // quoted string names the field in that error message.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'mAvatar'", CircleImageView.class);
    target.mTvNickname = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'mTvNickname'", TextView.class);
    target.mTvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'mTvEmail'", TextView.class);
    target.mTvSex = Utils.findRequiredViewAsType(source, R.id.tv_sex, "field 'mTvSex'", TextView.class);
    target.mTvHeight = Utils.findRequiredViewAsType(source, R.id.tv_height, "field 'mTvHeight'", TextView.class);
    target.mTvWeight = Utils.findRequiredViewAsType(source, R.id.tv_weight, "field 'mTvWeight'", TextView.class);
    target.mTvBirthday = Utils.findRequiredViewAsType(source, R.id.tv_birthday, "field 'mTvBirthday'", TextView.class);
    // One local is reused for every row, and each row is stored in its field before its listener
    // is attached, so unbind can reach it later.
    View view;
    view = Utils.findRequiredView(source, R.id.layout_profile_avatar, "method 'setAvatar'");
    layoutProfileAvatar = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // handled, so a rapid double tap calls setAvatar only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setAvatar();
      }
    });
    // The label text appears only in the lookup error; the click itself goes to setSexs.
    view = Utils.findRequiredView(source, R.id.layout_profile_sex, "method 'setSexs'");
    layoutProfileSex = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setSexs();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_profile_nickname, "method 'setNickname'");
    layoutProfileNickname = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setNickname();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_profile_email, "method 'setEmail'");
    layoutProfileEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_profile_birthday, "method 'setBirthday'");
    layoutProfileBirthday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setBirthday();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_profile_height, "method 'setHeight'");
    layoutProfileHeight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setHeight();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_profile_weight, "method 'setWeight'");
    layoutProfileWeight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setWeight();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_profile_resetpwd, "method 'resetPassword'");
    layoutProfileResetpwd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetPassword();
      }
    });
    // Every row follows the same find, store and attach steps. A missing id anywhere stops
    // construction partway, with the earlier fields already set.
    view = Utils.findRequiredView(source, R.id.layout_profile_quit, "method 'quit'");
    layoutProfileQuit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.quit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied into a local and the field is nulled before anything is cleared, so a
    // second call hits the check and throws instead of touching released views.
    ProfilesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields read as null, so activity code must not use them once
    // unbind has run.
    target.mAvatar = null;
    target.mTvNickname = null;
    target.mTvEmail = null;
    target.mTvSex = null;
    target.mTvHeight = null;
    target.mTvWeight = null;
    target.mTvBirthday = null;

    // Each anonymous listener captures the activity, so removing it stops a row view from keeping
    // the activity reachable.
    layoutProfileAvatar.setOnClickListener(null);
    layoutProfileAvatar = null;
    layoutProfileSex.setOnClickListener(null);
    layoutProfileSex = null;
    layoutProfileNickname.setOnClickListener(null);
    layoutProfileNickname = null;
    layoutProfileEmail.setOnClickListener(null);
    layoutProfileEmail = null;
    layoutProfileBirthday.setOnClickListener(null);
    layoutProfileBirthday = null;
    layoutProfileHeight.setOnClickListener(null);
    layoutProfileHeight = null;
    layoutProfileWeight.setOnClickListener(null);
    layoutProfileWeight = null;
    layoutProfileResetpwd.setOnClickListener(null);
    layoutProfileResetpwd = null;
    layoutProfileQuit.setOnClickListener(null);
    layoutProfileQuit = null;
  }
}
