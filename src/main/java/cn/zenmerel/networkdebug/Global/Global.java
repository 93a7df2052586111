/*
 * Constants shared across the app: encoding selectors, size limits, activity request codes,
 * channel ids and event codes, extra keys, socket settings and log entry types. Many groups are
 * built by adding 1 to the previous constant, so inserting a constant in the middle of a chain
 * shifts every value after it. Values repeat across groups and sometimes within one group, so a
 * number only has meaning alongside the kind of message or field it came from.
 */
package cn.zenmerel.networkdebug.Global;

/**
 * 描述：用于定义在整个app中使用的全局变量
 */
public class Global {

    /**
     * 使用的版本的命名规则：V+主版本号.次版本号
     */
    public static final String CURRENT_VERSION = "V1.1";
    /**
     * Encoding selectors run from 0 to 3: HEX, UTF, GBK and ASCII.
     */
    public static final int HEX = 0;
    public static final int UTF = 1;
    public static final int GBK = 2;
    public static final int ASCII = 3;
    /**
     * Matches zero or more pairs of hex digits, so "0a1B" matches and odd-length input such as
     * "abc" fails.
     */
    public static final String HEX_RULE = "([0-9a-fA-F]{2})*";
    public static final int COUNTING_MODE = 4;
    public static final int SHOW_1000_END = 1;
    public static final int SHOW_1000_CLEAR = 2;
    /**
     * 1024 * 1024 = 1,048,576.
     */
    public static final int READ_BUFFER_SIZE = 1024 * 1024;
    /**
     * 手机数据包的大小
     */
    public static final int ITEM_MAX_SIZE = 1024;
    /**
     * 10 * 1024 = 10,240.
     */
    public static final int SINGLE_SEND_FILE_MAX_SIZE = 10 * ITEM_MAX_SIZE;
    public static final int SEND_SINGLE = 0;
    public static final int SEND_INTERVAL = 1;
    public static final int CHOOSE_SEND_FILE_REQUEST_CODE = 10;
    public static final int CHOOSE_SHARE_LOG_REQUEST_CODE = 11;
    /**
     * 日志命名
     */
    public static final int LOG_ENTRY = 10000;

    public static final int IPV4_PROTOCOL = 0;
    /**
     * Evaluates to 1.
     */
    public static final int IPV6_PROTOCOL = IPV4_PROTOCOL + 1;


    /* ***************************
     * 每一个界面单独的消息
     * ****************************/
    public static final int TCP_CLIENT_CHANNEL = 0;
    /**
     * The channel ids form a chain from 0 to 5: TCP client 0, TCP server 1, UDP client 2, UDP
     * server 3, UDP multicast 4, IoCHub client 5.
     */
    public static final int TCP_SERVER_CHANNEL = TCP_CLIENT_CHANNEL + 1;
    public static final int UDP_CLIENT_CHANNEL = TCP_SERVER_CHANNEL + 1;
    public static final int UDP_SERVER_CHANNEL = UDP_CLIENT_CHANNEL + 1;
    public static final int UDP_MULTICAST_CHANNEL = UDP_SERVER_CHANNEL + 1;
    public static final int IoCHub_CLIENT_CHANNEL = UDP_MULTICAST_CHANNEL + 1;
    public static final int CHANNEL_INIT_ERROR = 0;
    public static final int CHANNEL_CONNECT_SUCCESS = CHANNEL_INIT_ERROR + 1;
    public static final int CHANNEL_CONNECT_FAILED = CHANNEL_CONNECT_SUCCESS + 1;
    /**
     * Set to the literal 2, so it equals CHANNEL_CONNECT_FAILED, and CHANNEL_LISTEN_STOP becomes
     * 3.
     */
    public static final int CHANNEL_LISTEN_START = 2;
    public static final int CHANNEL_LISTEN_STOP = CHANNEL_LISTEN_START + 1;
    /**
     * Starts again at 5, giving START_SUCCESS 5, START_FAILED 6 and STOP 7. CHANNEL_DISCONNECT
     * sits alone at 4.
     */
    public static final int CHANNEL_START_SUCCESS = 5;
    public static final int CHANNEL_START_FAILED = CHANNEL_START_SUCCESS + 1;
    public static final int CHANNEL_STOP = CHANNEL_START_FAILED + 1;
    public static final int CHANNEL_DISCONNECT = 4;
    /**
     * This chain runs from 10 up to IOC_HUB_ERROR at 22; for example, MULTICAST_JOIN_SUCCESS = 12
     * + 1 = 13.
     */
    public static final int CHANNEL_RECEIVE = 10;
    public static final int CHANNEL_SEND = CHANNEL_RECEIVE + 1;
    public static final int CHANNEL_SEND_FAILED = CHANNEL_SEND + 1;
    public static final int MULTICAST_JOIN_SUCCESS = CHANNEL_SEND_FAILED + 1;
    public static final int MULTICAST_JOIN_FAILED = MULTICAST_JOIN_SUCCESS + 1;
    public static final int MULTICAST_QUIT_SUCCESS = MULTICAST_JOIN_FAILED + 1;
    public static final int MULTICAST_QUIT_FAILED = MULTICAST_QUIT_SUCCESS + 1;
    public static final int IOC_HUB_START = MULTICAST_QUIT_FAILED + 1;
    public static final int IOC_HUB_STOP = IOC_HUB_START + 1;
    public static final int IOC_HUB_SESSION_OPEN = IOC_HUB_STOP + 1;
    public static final int IOC_HUB_SESSION_CLOSE = IOC_HUB_SESSION_OPEN + 1;
    public static final int IOC_HUB_SESSION_ERROR = IOC_HUB_SESSION_CLOSE + 1;
    public static final int IOC_HUB_ERROR = IOC_HUB_SESSION_ERROR + 1;

    /*****************************
     *每一个通道在具体实现的时候都是一个bean类，
     * 在类之间的跳转中，采用Global类中的常量来记录对象
     *****************************/
    public static final String CHANNEL_CONNECTOR_ADDRESS = "connector_address";
    /**
     * These string keys are the names under which channel data is passed between classes.
     */
    public static final String CHANNEL_DISCONNECTOR_ADDRESS = "disconnector_address";
    public static final String CHANNEL_SEND_DATA = "send_data";
    public static final String CHANNEL_SEND_DATA_FAILED = "send_data_failed";
    public static final String CHANNEL_RECEIVE_DATA = "receive_data";

    /*****************************
     * 每一个通道属性的定义
     *****************************/
    public static final int TCP_SERVER_BACK_LOG = 10;
    public static final int TCP_CLIENT_CONNECT_TIMEOUT = 5000;
    public static final int SO_TIME = 1000;

    /*****************************
     * 海贝 全局变量
     *****************************/
    public static final String IoCHub_SESSION_NODE_ID = "session_node_id";
    public static final String IoCHub_ERROR_INFO = "session_error_info";
    /**
     * 用于设备交互的协议定义
     */
    public static final int SEND = 1;
    /**
     * SEND_FILE is 2 and SAVE_FILE is 3.
     */
    public static final int SEND_FILE = SEND + 1;
    public static final int SAVE_FILE = SEND_FILE + 1;
    public static final int RECEIVE = 0;
    /**
     * ExportLogTask passes this as the first argument to FileUtil.writeDataToFile.
     */
    public static final int LOG = 1;
    /**
     * An alias of RECEIVE, so it equals 0.
     */
    public static final int RECORD = RECEIVE;
    public static final int SUCCESS = 3;
    /**
     * FAILED = 3 - 1 = 2. Together with SEND 1 and RECEIVE 0, these are the four types
     * DataViewAdapter colours.
     */
    public static final int FAILED = SUCCESS - 1;
    public static final int JUDGE = 1;
    public static final int CREATE = 0;
    public static final int MODIFY = 1;
    public static final int NOTICE = 0;
    public static final int DEBUG = 0;
}
