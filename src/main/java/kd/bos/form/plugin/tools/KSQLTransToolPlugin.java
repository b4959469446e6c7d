/*
 * Backs a tool form that translates KSQL typed into a code editor into SQL for the database type
 * picked in a dropdown. A click on the trans button calls transKSQL, which reads the editor text,
 * rejects empty input and builds a one-element list holding the chosen type. It then passes that
 * list to the private overload. The overload translates once per type through execTransKSQL and
 * joins labelled blocks, and the result replaces the text of the display editor.
 */
package kd.bos.form.plugin.tools;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.DbType;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

import org.jetbrains.annotations.NotNull;

public class KSQLTransToolPlugin extends AbstractFormPlugin implements ClickListener{

    /*--控件标识--*/
    /* ksql编辑器 */
    private static final String EDIT_KSQL = "codeedit_ksql";
    /* sql展示 */
    private static final String SHOW_SQL = "codeshow_sql";
    /* 按钮-转换 */
    private static final String BT_TRANS = "bt_trans";
    /* 下拉框-数据库类型 */
    private static final String COMBO_DB_TYPE = "dbtype";

    /**
     * 资源key
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";


    public KSQLTransToolPlugin() {
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click is never called for the trans button.
        this.addClickListeners(new String[] { BT_TRANS });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        // Clicks from any other control that reach this listener are ignored.
        if(controlKey.equals(BT_TRANS)){
            transKSQL();
        }
    }

    public void transKSQL(){
        // 获取model
        this.getModel();
        // 获取view
        IFormView formView = this.getView();

        CodeEdit codeKSQLEdit = (CodeEdit) this.getView().getControl(EDIT_KSQL);
        // 获取ksql源码
        String ksqlStrs = codeKSQLEdit.getText();
        // Only null and the empty string are rejected here; whitespace-only text still goes on to
        // translation.
        if (null == ksqlStrs || "".equals(ksqlStrs)) {
            formView.showErrorNotification(ResManager.loadKDString("请输入ksql语句。", "KSQLTransToolPlugin_0",
                    BOS_FORM_BUSINESS, new Object[0]));
            return;
        }

        // 获取目标类型
        List<String> dbTypeList = new ArrayList<>(8);
        // The list holds only the single dropdown value, so the output always has exactly one
        // block.
        dbTypeList.add((String)this.getModel().getValue(COMBO_DB_TYPE));

        // 执行转换
        String sql_show = transKSQL(ksqlStrs, dbTypeList);

        // 展示结果
        CodeEdit codeSQLshow = (CodeEdit) this.getView().getControl(SHOW_SQL);
        codeSQLshow.setText(sql_show);

        return;
    }

    @NotNull
    private String transKSQL(String ksqlStrs, List<String> dbTypeList) {
        StringBuilder sql_show = new StringBuilder();
        for (String dbType : dbTypeList) {
            int type = DbType.getValue(dbType);
            String retSql = this.execTransKSQL(ksqlStrs, type);

            // Each block is a header made of "·TO ", the type string and a colon, then the
            // translated SQL, each ended with CRLF.
            sql_show.append("·TO ").append(dbType).append(":").append("\r\n").append(retSql).append("\r\n");
        }
        return sql_show.toString();
    }

    /**
     * A translation failure becomes a localized message carrying the exception text, so the caller
     * always gets a string to display rather than an exception.
     */
    public String execTransKSQL(String ksql, int SQLType){
        String retSql = null;
        try {
            retSql = TransUtil.translate(ksql, SQLType, new FormatOptions());
            return retSql;
        }catch (SqlTranslateException | RuntimeException e) {
            return String.format(ResManager.loadKDString("翻译失败。%s", "KSQLTransToolPlugin_2", BOS_FORM_BUSINESS, new Object[0]), e.getMessage());
        }
    }
}
