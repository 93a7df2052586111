/*
 * Holds one log entry: a time string, a host, a text payload and an int type that DataViewAdapter
 * uses to pick colours and ExportLogTask uses to format a line; it has no setters.
 */
package cn.zenmerel.networkdebug.Global;

public class DataBean {
    private String date;
    private String host;
    private String data;
    /**
     * DataViewAdapter compares this against Global.RECEIVE (0), SEND (1), FAILED (2) and SUCCESS
     * (3).
     */
    private int type;

    public DataBean(String date, String host, String data, int type) {
        this.date = date;
        this.host = host;
        this.data = data;
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public String getHost() {
        return host;
    }

    public String getData() {
        return data;
    }

    /**
     * @return 0：接收 1：发送
     */
    public int getType() {
        return type;
    }
}
