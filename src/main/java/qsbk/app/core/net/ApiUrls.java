/*
 * Holds server URLs as public static strings, each built by joining a base host with a fixed path.
 * There are four groups of URLs: the main API, live, family endpoints on their own live host, and
 * the sign-in services' token and profile lookups. Each group has a build method that rewrites all
 * of its fields at once. A setter normalizes the new host, stores it and rebuilds only its own
 * group, so URL strings read earlier keep the old host. The pay host builds no URLs; it is only
 * stored and returned.
 */
package qsbk.app.core.net;

public class ApiUrls {

    /**
     * Default hosts; API_DOMAIN, LIVE_DOMAIN and the pay host are also what normalize returns when
     * a setter gets null or blank.
     */
    public static final String API_DOMAIN = "https://api.funnyapp.example";
    public static final String TEST_DOMAIN = "https://test.funnyapp.example";
    public static final String LIVE_DOMAIN = "https://live.funnyapp.example";
    private static final String PAY_DOMAIN = "https://pay.funnyapp.example";
    /**
     * Each sign-in service's own host, used unless sSnsDomain replaces all three.
     */
    private static final String WECHAT_API_DOMAIN = "https://api.weixin.qq.com";
    private static final String QQ_API_DOMAIN = "https://graph.qq.com";
    private static final String WEIBO_API_DOMAIN = "https://api.weibo.com";

    /**
     * Current hosts, set here before the static block below runs, because static initializers run
     * in textual order; placing the block above these fields would build URLs from null hosts.
     */
    private static String sApiDomain = API_DOMAIN;
    private static String sLiveDomain = LIVE_DOMAIN;
    /**
     * The family URLs start on the same host as the live URLs but can be moved on their own
     * through setLiveHttpsDomain.
     */
    private static String sLiveHttpsDomain = LIVE_DOMAIN;
    private static String sPayDomain = PAY_DOMAIN;
    /** One host in place of the sign-in services' own (WeChat, QQ, Weibo), or null for theirs. */
    private static String sSnsDomain = null;

    /**
     * The URL fields are plain public statics that the build methods overwrite; a reader gets
     * whatever host was current at the last rebuild of that group.
     */
    public static String CONFIG;
    public static String UPLOAD_FILE;
    public static String VIDEO_DOMAIN;
    public static String IMAGE_DOMAIN;

    public static String SIGNIN;
    public static String SIGNUP;
    public static String MOBILE_SIGNIN;
    public static String MOBILE_SIGNUP;
    public static String MOBILE_FORGET_PWD;
    public static String MOBILE_INFO_COMPLETE;
    public static String GET_CODE;
    public static String LOGOUT;
    public static String PUSH_BIND;
    public static String USER_EDIT;
    public static String UPLOAD_HEAD_TOKEN;
    public static String RECOMMEND_FOLLOW_LIST;
    public static String RECOMMEND_BATCH_FOLLOW;
    public static String USER_FOLLOW_NEW;
    public static String USER_UNFOLLOW_NEW;
    public static String USER_FOLLOW_LIST;
    public static String USER_FOLLOWED_LIST;
    public static String USER_QUERY;
    public static String USER_INFO;
    public static String USER_VIDEO;
    public static String BLACKLIST_ADD;
    public static String BLACKLIST_DELETE;
    public static String BLACKLIST;
    public static String SEARCH_USER;
    public static String SEARCH_MUSIC;

    public static String MESSAGE;
    public static String MESSAGE_DRAWER_VOTES;
    public static String MESSAGE_DRAWER_FOLLOWS;
    public static String MESSAGE_DRAWER_REWARDS;
    public static String MESSAGE_FAMILY;

    public static String VIDEO_DETAIL;
    public static String LIKE;
    public static String UNLIKE;
    public static String VIDEO_REWARD;
    public static String COMMENTS;
    public static String COMMENT;
    public static String DELETE_MY_COMMENT;
    public static String REPORT_COMMENT;
    public static String DELETE_VIDOE;
    public static String REPORT_VIDOE;
    public static String VIDEO_RECOMMEND;
    public static String NEWEST;
    public static String FOLLOW_LIVE_VIDEO;
    public static String FOLLOWVIDEO;
    public static String HOT_BETA;
    public static String INSPECT_LIST;
    public static String GET_SHARE;
    public static String VIDEO_UPLOAD_TOKEN;
    public static String VIDEO_PUBLISH;

    public static String MUSIC_BANNER;
    public static String MUSIC_LIB;
    public static String SONG_LIST;
    public static String MUSIC_CAN_USE;
    public static String MUSIC_DETAIL_HOT_VIDEO;
    public static String MUSIC_DETAIL_NEW_VIDEO;

    public static String AUTH_CODE;
    public static String AUTH_CODE_CORRECT;
    public static String AUTH_MANUAL_PHOTO;

    public static String FEEDBACK;
    public static String AUTH_NOTICE;
    public static String FQA;
    public static String LIVE_SPECIFICATION;
    public static String VERSION_CHECK;
    public static String USER_POLICY;

    /**
     * Filled by buildLiveUrls from the live host; USER_BALANCE and USER_EXP are in this group too,
     * so they follow the live host.
     */
    public static String GET_LIVE_LIST;
    public static String GET_LIVE;
    public static String STREAM_RECOMMEND;
    public static String LIVE_USER_INFO;
    public static String LIVE_ENTER;
    public static String LIVE_LEAVE;
    public static String LIVE_START;
    public static String LIVE_STOP;
    public static String LIVE_ADMIN_CANCEL;
    public static String LIVE_ADMIN_LIST;
    public static String LIVE_SEND_GIFT;
    public static String LIVE_GAME_HISTORY_HLNB;
    public static String LIVE_GAME_HISTORY_YPDX;
    public static String LIVE_GAME_BET;
    public static String USER_BALANCE;
    public static String USER_EXP;
    public static String GIFT_RANK;
    public static String GIFT_LIST;

    /**
     * Filled by buildSnsUrls, not by buildApiUrls, so setApiDomain does not move them.
     */
    public static String WECHAT_ACCESS_TOKEN;
    public static String WECHAT_USER_INFO;
    public static String QQ_USER_INFO;
    public static String WEIBO_USER_INFO;

    /**
     * Filled by buildLiveHttpsUrls from sLiveHttpsDomain, not from the live host.
     */
    public static String FAMILY_DETAIL;
    public static String FAMILY_APPLY;
    public static String FAMILY_EXIT;
    public static String FAMILY_EXPEL;
    public static String FAMILY_MEMBER_WEEK_RANK;
    public static String FAMILY_ANCHOR_SUPPORT;
    public static String FAMILY_GATHER_RECORD;
    public static String FAMILY_CREATE;
    public static String FAMILY_MODIFY;

    static {
        buildApiUrls();
        buildLiveUrls();
        buildLiveHttpsUrls();
        buildSnsUrls();
    }

    /**
     * Rewrites every field of the API group from sApiDomain, read once into d; it runs on class
     * load and from setApiDomain.
     */
    private static void buildApiUrls() {
        String d = sApiDomain;
        CONFIG = d + "/v1/config";
        UPLOAD_FILE = d + "/v1/upload";
        // These two end in a slash, so a file name can be appended directly.
        VIDEO_DOMAIN = d + "/files/video/";
        IMAGE_DOMAIN = d + "/files/image/";

        SIGNIN = d + "/v1/user/signin";
        SIGNUP = d + "/v1/user/signup";
        MOBILE_SIGNIN = d + "/v1/user/mobile/signin";
        MOBILE_SIGNUP = d + "/v1/user/mobile/signup";
        MOBILE_FORGET_PWD = d + "/v1/user/mobile/password";
        MOBILE_INFO_COMPLETE = d + "/v1/user/mobile/complete";
        GET_CODE = d + "/v1/user/mobile/code";
        LOGOUT = d + "/v1/user/logout";
        PUSH_BIND = d + "/v1/push/bind";
        USER_EDIT = d + "/v1/user/edit";
        UPLOAD_HEAD_TOKEN = d + "/v1/user/avatar/token";
        RECOMMEND_FOLLOW_LIST = d + "/v1/user/recommend";
        RECOMMEND_BATCH_FOLLOW = d + "/v1/user/follow/batch";
        USER_FOLLOW_NEW = d + "/v1/user/follow";
        USER_UNFOLLOW_NEW = d + "/v1/user/unfollow";
        // Paths with %s need the placeholder filled in, for example with String.format, before
        // use.
        USER_FOLLOW_LIST = d + "/v1/user/%s/follows";
        USER_FOLLOWED_LIST = d + "/v1/user/%s/fans";
        USER_QUERY = d + "/v1/user/query";
        USER_INFO = d + "/v1/user/%s/home";
        USER_VIDEO = d + "/v1/user/%s/videos";
        BLACKLIST_ADD = d + "/v1/user/%s/blacklist/add";
        BLACKLIST_DELETE = d + "/v1/user/%s/blacklist/delete";
        BLACKLIST = d + "/v1/user/blacklist";
        SEARCH_USER = d + "/v1/search/user";
        SEARCH_MUSIC = d + "/v1/search/music";

        MESSAGE = d + "/v1/message";
        MESSAGE_DRAWER_VOTES = d + "/v1/message/votes";
        MESSAGE_DRAWER_FOLLOWS = d + "/v1/message/follows";
        MESSAGE_DRAWER_REWARDS = d + "/v1/message/rewards";
        MESSAGE_FAMILY = d + "/v1/message/family";

        VIDEO_DETAIL = d + "/v1/video/%s";
        LIKE = d + "/v1/video/%s/like";
        UNLIKE = d + "/v1/video/%s/unlike";
        VIDEO_REWARD = d + "/v1/video/%s/reward";
        COMMENTS = d + "/v1/video/%s/comments";
        COMMENT = d + "/v1/video/%s/comment";
        // Two %s placeholders, filled in the order they appear.
        DELETE_MY_COMMENT = d + "/v1/video/%s/comment/%s/delete";
        REPORT_COMMENT = d + "/v1/video/%s/comment/%s/report";
        DELETE_VIDOE = d + "/v1/video/%s/delete";
        REPORT_VIDOE = d + "/v1/video/%s/report";
        VIDEO_RECOMMEND = d + "/v1/videos/recommend";
        NEWEST = d + "/v1/videos/newest";
        FOLLOW_LIVE_VIDEO = d + "/v1/videos/follow_live";
        FOLLOWVIDEO = d + "/v1/videos/follow";
        HOT_BETA = d + "/v1/videos/hot_beta";
        INSPECT_LIST = d + "/v1/admin/inspect";
        GET_SHARE = d + "/v1/share";
        VIDEO_UPLOAD_TOKEN = d + "/v1/video/upload_token";
        VIDEO_PUBLISH = d + "/v1/video/publish";

        MUSIC_BANNER = d + "/v1/music/banner";
        MUSIC_LIB = d + "/v1/music/lib";
        SONG_LIST = d + "/v1/music/songs";
        MUSIC_CAN_USE = d + "/v1/music/can_use";
        MUSIC_DETAIL_HOT_VIDEO = d + "/v1/music/videos/hot";
        MUSIC_DETAIL_NEW_VIDEO = d + "/v1/music/videos/new";

        AUTH_CODE = d + "/v1/auth/code";
        AUTH_CODE_CORRECT = d + "/v1/auth/code/check";
        AUTH_MANUAL_PHOTO = d + "/v1/auth/manual/token";

        FEEDBACK = d + "/v1/feedback";
        // The static pages sit on the API host, so they move with setApiDomain.
        AUTH_NOTICE = d + "/static/auth_notice.html";
        FQA = d + "/static/faq.html";
        LIVE_SPECIFICATION = d + "/static/live_specification.html";
        VERSION_CHECK = d + "/v1/version/check";
        USER_POLICY = d + "/static/user_policy.html";
    }

    /**
     * Rewrites the live group from sLiveDomain; it runs on load and from setLiveDomain.
     */
    private static void buildLiveUrls() {
        String d = sLiveDomain;
        GET_LIVE_LIST = d + "/v1/live/list";
        GET_LIVE = d + "/v1/live/get";
        STREAM_RECOMMEND = d + "/v1/live/recommend";
        LIVE_USER_INFO = d + "/v1/live/user";
        LIVE_ENTER = d + "/v1/live/enter";
        LIVE_LEAVE = d + "/v1/live/leave";
        LIVE_START = d + "/v1/live/start";
        LIVE_STOP = d + "/v1/live/stop";
        LIVE_ADMIN_CANCEL = d + "/v1/live/admin/cancel";
        LIVE_ADMIN_LIST = d + "/v1/live/admin/list";
        LIVE_SEND_GIFT = d + "/v1/live/gift/send";
        LIVE_GAME_HISTORY_HLNB = d + "/v1/live/game/hlnb/history";
        LIVE_GAME_HISTORY_YPDX = d + "/v1/live/game/ypdx/history";
        LIVE_GAME_BET = d + "/v1/live/game/bet";
        USER_BALANCE = d + "/v1/live/balance";
        USER_EXP = d + "/v1/live/user/exp";
        GIFT_RANK = d + "/v1/live/gift/rank";
        GIFT_LIST = d + "/v1/live/gift/list";
    }

    /**
     * Rewrites the family group from sLiveHttpsDomain; it runs on load and from
     * setLiveHttpsDomain.
     */
    private static void buildLiveHttpsUrls() {
        String d = sLiveHttpsDomain;
        FAMILY_DETAIL = d + "/v1/family/detail";
        FAMILY_APPLY = d + "/v1/family/apply";
        FAMILY_EXIT = d + "/v1/family/exit";
        FAMILY_EXPEL = d + "/v1/family/expel";
        FAMILY_MEMBER_WEEK_RANK = d + "/v1/family/member/rank";
        FAMILY_ANCHOR_SUPPORT = d + "/v1/family/anchor/support";
        FAMILY_GATHER_RECORD = d + "/v1/family/gather";
        FAMILY_CREATE = d + "/v1/family/create";
        FAMILY_MODIFY = d + "/v1/family/modify";
    }

    private static void buildSnsUrls() {
        // With sSnsDomain set, all three services resolve to that one host; with null, each keeps
        // its own. The paths stay the same either way.
        String wx = sSnsDomain != null ? sSnsDomain : WECHAT_API_DOMAIN;
        String qq = sSnsDomain != null ? sSnsDomain : QQ_API_DOMAIN;
        String wb = sSnsDomain != null ? sSnsDomain : WEIBO_API_DOMAIN;
        WECHAT_ACCESS_TOKEN = wx + "/sns/oauth2/access_token";
        WECHAT_USER_INFO = wx + "/sns/userinfo";
        QQ_USER_INFO = qq + "/user/get_user_info";
        WEIBO_USER_INFO = wb + "/2/users/show.json";
    }

    /**
     * Trims spaces and strips trailing slashes, so joining with paths that start with a slash
     * gives exactly one slash. Example: a host given as " h// " becomes "h". Null, an empty value,
     * or only spaces return fallback as it is.
     */
    private static String normalize(String domain, String fallback) {
        String d = domain == null ? "" : domain.trim();
        if (d.isEmpty()) {
            return fallback;
        }
        // A loop rather than a single strip, so several trailing slashes all go.
        while (d.endsWith("/")) {
            d = d.substring(0, d.length() - 1);
        }
        return d;
    }

    /**
     * The getters lock on the class like the setters, so they see the latest stored host.
     */
    public static synchronized String getApiDomain() {
        return sApiDomain;
    }

    public static synchronized String getLiveDomain() {
        return sLiveDomain;
    }

    public static synchronized String getPayDomain() {
        return sPayDomain;
    }

    public static synchronized void setApiDomain(String domain) {
        // The host is stored and the group rebuilt under one lock, so the group matches the stored
        // host when the lock is released. Example: setApiDomain(null) restores the default host
        // and its URLs.
        sApiDomain = normalize(domain, API_DOMAIN);
        buildApiUrls();
    }

    public static synchronized void setLiveDomain(String domain) {
        sLiveDomain = normalize(domain, LIVE_DOMAIN);
        buildLiveUrls();
    }

    public static synchronized void setLiveHttpsDomain(String domain) {
        // Falls back to the live default, the same host this group starts with.
        sLiveHttpsDomain = normalize(domain, LIVE_DOMAIN);
        buildLiveHttpsUrls();
    }

    public static synchronized void setPayDomain(String domain) {
        // No rebuild follows, because no URL field is built from the pay host; callers read it
        // through getPayDomain.
        sPayDomain = normalize(domain, PAY_DOMAIN);
    }

    /**
     * Points the sign-in services' profile and token lookups at one host; null or empty restores
     * their own hosts.
     */
    public static synchronized void setSnsDomain(String domain) {
        // Normalizing with an empty fallback turns null and blank input into an empty value, which
        // is then stored as null so the services' own hosts come back.
        String d = normalize(domain, "");
        sSnsDomain = d.isEmpty() ? null : d;
        buildSnsUrls();
    }
}
