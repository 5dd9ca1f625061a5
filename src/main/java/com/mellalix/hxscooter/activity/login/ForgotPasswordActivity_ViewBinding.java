/*
 * Connects ForgotPasswordActivity's email field and reset button to views found under a root view,
 * and removes that link on unbind. The one-argument constructor uses the window's decor view as
 * the root. The two-argument constructor assigns mEdtEmail and routes button clicks to
 * onClickReset through a debouncing listener. unbind clears the target, the field and the
 * listener, and can succeed only once.
 */
package com.mellalix.hxscooter.activity.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mellalix.hxscooter.R;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  private ForgotPasswordActivity target;

  private View btnReset;

  @UiThread
  public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
    this.target = target;

    View view;
    target.mEdtEmail = Utils.findRequiredViewAsType(source, R.id.edt_email, "field 'mEdtEmail'", EditText.class);
    // The view reference is kept so unbind can detach its listener later.
    view = Utils.findRequiredView(source, R.id.btn_reset, "method 'onClickReset'");
    btnReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickReset(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ForgotPasswordActivity target = this.target;
    // A second call fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEdtEmail = null;

    btnReset.setOnClickListener(null);
    btnReset = null;
  }
}
