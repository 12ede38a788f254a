/*
 * Binds two buttons of USBPrintfActivityManger to its fields and sends clicks on either to its
 * single onViewClicked method, which must tell them apart by the view it receives. unbind undoes
 * this. Each button view is also kept here so unbind can still reach it after the activity's
 * fields are cleared.
 */
package cn.valrano.shop.usbprinter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.valrano.shop.R;

public class USBPrintfActivityManger_ViewBinding implements Unbinder {
  private USBPrintfActivityManger target;

  private View view2131230786;

  private View view2131230787;

  @UiThread
  public USBPrintfActivityManger_ViewBinding(USBPrintfActivityManger target) {
    // With no root given, the window's decor view is searched, so both button ids must be inside
    // the activity's own view tree.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public USBPrintfActivityManger_ViewBinding(final USBPrintfActivityManger target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not found under source, so a layout without this button
    // fails at bind time rather than on click.
    view = Utils.findRequiredView(source, R.id.btn_printmanger_fukuiprint, "field 'btnPrintmangerFukuiprint' and method 'onViewClicked'");
    target.btnPrintmangerFukuiprint = Utils.castView(view, R.id.btn_printmanger_fukuiprint, "field 'btnPrintmangerFukuiprint'", Button.class);
    view2131230786 = view;
    // DebouncingOnClickListener drops a second click that comes right after the first, so a quick
    // double tap triggers only one print.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_printmanger_normalprint, "field 'btnPrintmangerNormalprint' and method 'onViewClicked'");
    target.btnPrintmangerNormalprint = Utils.castView(view, R.id.btn_printmanger_normalprint, "field 'btnPrintmangerNormalprint'", Button.class);
    view2131230787 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    USBPrintfActivityManger target = this.target;
    // A second unbind throws instead of silently passing, because target is cleared on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnPrintmangerFukuiprint = null;
    target.btnPrintmangerNormalprint = null;

    // Listeners are removed so the views stop holding references to the old activity through the
    // anonymous classes.
    view2131230786.setOnClickListener(null);
    view2131230786 = null;
    view2131230787.setOnClickListener(null);
    view2131230787 = null;
  }
}
