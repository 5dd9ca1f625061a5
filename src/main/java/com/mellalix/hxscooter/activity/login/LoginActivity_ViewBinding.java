/*
 * Connects LoginActivity's view fields and click handlers to the views in its layout, and undoes
 * this on unbind. The one-argument constructor searches the window's decor view, so the activity's
 * content must already be set. The two-argument constructor looks up each id under the given
 * source view and assigns the typed field. For each clickable view it also keeps the view in a
 * private field and sets a debouncing listener that forwards to the target's handler. unbind()
 * clears the target's fields and removes every stored listener, and it can run only once.
 */
package com.mellalix.hxscooter.activity.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mellalix.hxscooter.R;
import com.rilixtech.CountryCodePicker;

/**
 * Binds LoginActivity's @BindView fields and @OnClick methods, in the form of the other screens'
 * bindings. Any missing id throws when binding.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; a second unbind sees null and throws.
   */
  private LoginActivity target;
  /**
   * The views that carry listeners are kept here, so unbind can detach the listeners after the
   * target's fields are nulled.
   */
  private View viewTvVerifycode;
  private View viewBtnLogin;
  private View viewTvRegistNew;
  private View viewCbLoginmode;
  private View viewTvForgotPassword;
  private View viewTvAcceptance;
  private View viewTvPrivacy;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Searching from the decor view covers the base frame with its toolbar as well as the inflated
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: the view is first found untyped, so the same view can be
    // cast into its field and also get the listener.
    View view;
    // When the id is missing or the view has another type, the lookup throws, and the given
    // description names the field in the error message.
    target.mCcp = Utils.findRequiredViewAsType(source, R.id.ccp, "field 'mCcp'", CountryCodePicker.class);
    target.mEtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.et_phonenumber, "field 'mEtPhoneNumber'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.tv_verifycode, "field 'mTvSendVerifyCode' and method 'onClickVerifyCode'");
    target.mTvSendVerifyCode = Utils.castView(view, R.id.tv_verifycode, "field 'mTvSendVerifyCode'", TextView.class);
    viewTvVerifycode = view;
    // DebouncingOnClickListener ignores further clicks until a re-enable posted to the main thread
    // has run, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickVerifyCode(p0);
      }
    });
    target.mEtVerifyCode = Utils.findRequiredViewAsType(source, R.id.et_verifycode, "field 'mEtVerifyCode'", EditText.class);
    target.mLayoutVerifyCode = Utils.findRequiredViewAsType(source, R.id.layout_verifycode, "field 'mLayoutVerifyCode'", LinearLayout.class);
    target.mViewVerifyCode = Utils.findRequiredView(source, R.id.line_verify_code, "field 'mViewVerifyCode'");
    target.mEtPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEtPassword'", EditText.class);
    target.mLayoutPassword = Utils.findRequiredViewAsType(source, R.id.layout_password, "field 'mLayoutPassword'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'mBtnLogin' and method 'onClickBtnLogin'");
    target.mBtnLogin = Utils.castView(view, R.id.btn_login, "field 'mBtnLogin'", Button.class);
    viewBtnLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnLogin(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_regist_new, "field 'mTvRegistNew' and method 'onClickRegistNew'");
    target.mTvRegistNew = Utils.castView(view, R.id.tv_regist_new, "field 'mTvRegistNew'", TextView.class);
    viewTvRegistNew = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRegistNew(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_loginmode, "field 'mCbLoginMode' and method 'onClickCbLoginMode'");
    target.mCbLoginMode = Utils.castView(view, R.id.cb_loginmode, "field 'mCbLoginMode'", CheckBox.class);
    viewCbLoginmode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCbLoginMode(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_forgot_password, "field 'mTvForgotPassword' and method 'onClickForgotPassword'");
    target.mTvForgotPassword = Utils.castView(view, R.id.tv_forgot_password, "field 'mTvForgotPassword'", TextView.class);
    viewTvForgotPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickForgotPassword(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_acceptance, "field 'mTvAcceptance' and method 'onClickTvAcceptance'");
    target.mTvAcceptance = Utils.castView(view, R.id.tv_acceptance, "field 'mTvAcceptance'", TextView.class);
    viewTvAcceptance = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTvAcceptance(p0);
      }
    });
    // The privacy link has a handler but no field, so only its listener holder is kept and unbind
    // has no field of the target to clear for it.
    view = Utils.findRequiredView(source, R.id.tv_privacy, "method 'onClickTvPrivacy'");
    viewTvPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTvPrivacy(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, which is also what makes the check above fail on the next
    // call.
    this.target = null;

    // Nulled so the activity keeps no references to these views after unbind.
    target.mCcp = null;
    target.mEtPhoneNumber = null;
    target.mTvSendVerifyCode = null;
    target.mEtVerifyCode = null;
    target.mLayoutVerifyCode = null;
    target.mViewVerifyCode = null;
    target.mEtPassword = null;
    target.mLayoutPassword = null;
    target.mBtnLogin = null;
    target.mTvRegistNew = null;
    target.mCbLoginMode = null;
    target.mTvForgotPassword = null;
    target.mTvAcceptance = null;

    // The anonymous listeners capture the target, so removing them keeps the views from holding
    // the activity.
    viewTvVerifycode.setOnClickListener(null);
    viewTvVerifycode = null;
    viewBtnLogin.setOnClickListener(null);
    viewBtnLogin = null;
    viewTvRegistNew.setOnClickListener(null);
    viewTvRegistNew = null;
    viewCbLoginmode.setOnClickListener(null);
    viewCbLoginmode = null;
    viewTvForgotPassword.setOnClickListener(null);
    viewTvForgotPassword = null;
    viewTvAcceptance.setOnClickListener(null);
    viewTvAcceptance = null;
    viewTvPrivacy.setOnClickListener(null);
    viewTvPrivacy = null;
  }
}
