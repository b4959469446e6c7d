/*
 * Sets up a mobile modal F7 picker around the list control "billlistap". After binding, it hides
 * the clear label when input is mandatory, shows the header controls for single-select or
 * multi-select mode with the form caption as the title, and refreshes the "flexpanelap1" confirm
 * panel. registerListener wires up the close controls, the clear label and row clicks. Clearing
 * the selection resets the "lbsel" count, and in single-select mode it also returns the empty
 * selection straight away.
 */
package kd.bos.form.plugin.list;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public class MobModalF7Plugin extends AbstractMobF7Plugin
{
  private static final String FLEX_PANEL_AP_1 = "flexpanelap1";
  private static final String LBL_CLEAR = "lblclear";

  public void afterBindData(EventObject e)
  {
    if (isMustInput()) {
      getView().setVisible(false, new String[] { "lblclear" });
    }
    // Single-select mode hides the confirm panel and titles "danxuntitile"; multi-select mode
    // hides "flexclose" and titles "titile".
    if (!isMultiSelect()) {
      getView().setVisible(false, new String[] { "fpconfirm" });

      Label lbtitle=(Label)getControl("danxuntitile");
      if(lbtitle!=null)
      {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        lbtitle.setText(formShowParameter.getCaption());
      }
    }else{
      getView().setVisible(false, new String[] { "flexclose" });
      Label lbtitle=(Label)getControl("titile");
      if(lbtitle!=null)
      {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        lbtitle.setText(formShowParameter.getCaption());
      }
    }

    // The confirm panel is refreshed after visibility and titles are set, before the base class
    // finishes binding.
    changeConfirmStatus("flexpanelap1");
    super.afterBindData(e);
  }

  public void registerListener(EventObject e)
  {
    super.registerListener(e);
    Label lbclose = (Label)getControl("close");
    if (lbclose != null) {
      lbclose.addClickListener(new ClickListener() {
        public void click(EventObject evt) {
          MobModalF7Plugin.this.getView().close();
        }
      });
    }
    final BillList billList = (BillList)getControl("billlistap");

    // Both labels must exist, because they are used without null checks in the listeners below.
    final Label lbclear = (Label)getControl("lblclear");
    final Label lbsel= (Label)getControl("lbsel");

    // The clear behaviour is chosen once, based on the selection mode when listeners are
    // registered.
    if (isMultiSelect()) {
      lbclear.addClickListener(new ClickListener()
      {
        public void click(EventObject evt) {
          if (billList != null) {
            billList.clearSelection();
            lbsel.setText(String.format("%s",getSelectSize(billList.getSelectedRows())));
          }
        }
      });
    } else {
      // In single-select mode clearing also returns the (now empty) selection to the caller
      lbclear.addClickListener(new ClickListener()
      {
        public void click(EventObject evt) {
          if (billList != null) {
            billList.clearSelection();
            lbsel.setText(String.format("%s",getSelectSize(billList.getSelectedRows())));
            ((IListView)MobModalF7Plugin.this.getView()).returnLookupData();
          }
        }
      });
    }
    Vector vectorap = (Vector)getControl("vectorap");
    if (vectorap != null) {
      vectorap.addClickListener(new ClickListener() {
        public void click(EventObject evt) {
          ((IListView)MobModalF7Plugin.this.getView()).close();
        }
      });
    }
    // Each row click refreshes the confirm panel and then runs the interface's default handling.
    billList.addListRowClickListener(new ListRowClickListener() {
      public void listRowClick(ListRowClickEvent evt) {
        MobModalF7Plugin.this.changeConfirmStatus("flexpanelap1");
        ListRowClickListener.super.listRowClick(evt);
      }
    });
  }
}
