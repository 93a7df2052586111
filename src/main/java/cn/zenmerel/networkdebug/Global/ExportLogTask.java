/*
 * Writes a list of DataBean log entries to a file on an AsyncTask background thread. onPreExecute
 * and onPostExecute run on the main thread and forward to the optional ExportLogCallback, so the
 * caller can show and hide progress around the export. doInBackground turns each entry into one
 * text line and passes it to FileUtil.writeDataToFile, one call per entry. The execute arguments
 * are ignored, and no progress is published.
 */
package cn.zenmerel.networkdebug.Global;

import android.content.Context;
import android.os.AsyncTask;

import cn.zenmerel.networkdebug.Utils.FileUtil;

import java.util.List;

/**
 * 描述：日志保存
 */
public class ExportLogTask extends AsyncTask<String, Integer, String> {

    private ExportLogCallback exportLogCallback;
    private String filePath;
    private Context context;
    private List<DataBean> dataBeanList;

    public ExportLogTask(String filePath, Context context, List<DataBean> dataBeanList, ExportLogCallback exportLogCallback) {
        this.filePath = filePath;
        this.context = context;
        this.dataBeanList = dataBeanList;
        this.exportLogCallback = exportLogCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (null != exportLogCallback) {
            exportLogCallback.onPreExecute();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        // The list is read as given, with no copy, so it should not change while the export runs.
        for (DataBean dataBean : dataBeanList) {
            String str;
            // An entry with a host gives "time-> [host] data\n". One with a null host gives
            // "time-> data\n".
            if (dataBean.getHost() != null) {
                str = String.format("%s-> [%s] %s\n", dataBean.getDate(), dataBean.getHost(), dataBean.getData());
            } else {
                str = String.format("%s-> %s\n", dataBean.getDate(), dataBean.getData());
            }
            // getBytes uses the platform default charset, and Global.LOG (1) is passed as the
            // first argument.
            FileUtil.writeDataToFile(Global.LOG, filePath, str.getBytes(), context);
        }
        // No result is returned, so onPostExecute receives null and the callback only signals that
        // the export has finished.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (null != exportLogCallback) {
            exportLogCallback.onPostExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public interface ExportLogCallback {
        void onPreExecute();

        void onPostExecute();
    }
}
