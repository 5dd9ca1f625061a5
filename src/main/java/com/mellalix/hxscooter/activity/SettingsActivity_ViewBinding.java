/*
 * Connects SettingsActivity to its layout: the constructor finds each required view by id, assigns
 * the activity's view fields and attaches click listeners that call the matching activity methods.
 * Each clickable view is also kept in a field of this class so unbind can detach its listener
 * later. unbind clears every field on both sides and may be called only once per binding.
 */
package com.mellalix.hxscooter.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mellalix.hxscooter.R;
import com.youth.banner.Banner;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a second unbind call is detected.
   */
  private SettingsActivity target;

  /**
   * Each of these view fields holds one clickable view so unbind can remove its listener.
   */
  private View view2131296332;

  private View view2131296572;

  private View view2131296574;

  private View view2131296576;

  private View view2131296569;

  private View view2131296575;

  private View view2131296568;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // With no root given, views are looked up from the window's decor view, so the content layout
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent from the layout or the view has a different type, so
    // a layout change that drops one of these views fails here, not later.
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'navigationView'", BottomNavigationView.class);
    target.mTvUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'mTvUsername'", TextView.class);
    target.mTvMyDevice = Utils.findRequiredViewAsType(source, R.id.tv_mydevice, "field 'mTvMyDevice'", TextView.class);
    target.mTvDevLock = Utils.findRequiredViewAsType(source, R.id.tv_devlock, "field 'mTvDevLock'", TextView.class);
    target.mTvUnit = Utils.findRequiredViewAsType(source, R.id.tv_unit, "field 'mTvUnit'", TextView.class);
    target.mTvZerostart = Utils.findRequiredViewAsType(source, R.id.tv_zerostart, "field 'mTvZerostart'", TextView.class);
    target.banner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'banner'", Banner.class);
    view = Utils.findRequiredView(source, R.id.avatar_view, "method 'onClickAvatar'");
    view2131296332 = view;
    // The debouncing listener ignores a repeat click that arrives before the previous one has been
    // handled, so a double tap does not open two dialogs or send two state writes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAvatar();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_mine_mydevice, "method 'clickMydevice'");
    view2131296572 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMydevice();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_mine_unit, "method 'clickUnit'");
    view2131296574 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickUnit();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_mine_zerostart, "method 'clickZerostart'");
    view2131296576 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickZerostart();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_mine_devlock, "method 'clickDevLock'");
    view2131296569 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDevLock();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_mine_upgrade, "method 'clickUpgrade'");
    view2131296575 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickUpgrade();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_mine_about, "method 'clickAbount'");
    view2131296568 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAbount();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.navigationView = null;
    target.mTvUsername = null;
    target.mTvMyDevice = null;
    target.mTvDevLock = null;
    target.mTvUnit = null;
    target.mTvZerostart = null;
    target.banner = null;

    // Removing the listeners drops their references to the activity, so the views no longer keep
    // it reachable.
    view2131296332.setOnClickListener(null);
    view2131296332 = null;
    view2131296572.setOnClickListener(null);
    view2131296572 = null;
    view2131296574.setOnClickListener(null);
    view2131296574 = null;
    view2131296576.setOnClickListener(null);
    view2131296576 = null;
    view2131296569.setOnClickListener(null);
    view2131296569 = null;
    view2131296575.setOnClickListener(null);
    view2131296575 = null;
    view2131296568.setOnClickListener(null);
    view2131296568 = null;
  }
}
