/*
 * Loads the app's settings once from a raw properties resource named "config" into public static
 * fields that the rest of the program reads directly. init reads the resource, applies the
 * language to the process and resources through setLocale, and takes the version and package name
 * from the PackageManager. It then builds every endpoint URL by prefixing the server base, and
 * creates the cache directories and the user cache file. Fields stay null (or 0) until init has
 * run. Every property key read in init must exist, because getProperty returns null for a missing
 * key and the chained trim() then throws NullPointerException.
 */
package com.talrarex.tmi.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
	* 配置信息类 
	* 提供系统配置的一些信息
	*/


public class Config {
	/**
	 * Holds the parsed properties of the most recent init call; each call replaces it with a fresh
	 * instance.
	 */
	public static Properties props;										//配置信息 	
	public static int LOG_LEVEL; 												//应用默认日志级别
	/**
	 * setLocale compares this value with "zh_TW" exactly; any other value, including "zh_CN" or a
	 * different case, selects simplified Chinese.
	 */
	public static String LANGUAGE;												//应用默认语言:zh_TW,zh_CN
	/**
	 * Read as-is (trimmed) from the properties, without the server prefix used for the URL fields.
	 */
	public static String BMAP_KEY; 												//百度地图KEY
	public static String IM_ACCOUNT_PASSWORD;									//聊天账户密码
	public static String APP; 													//系统编码
	public static String API_VERSION;											//接口版本
	/**
	 * First set from the "app_version" property, then always overwritten by the installed
	 * package's versionName, or by "1.0.0" if the package lookup throws.
	 */
	public static String APP_VERSION;											//客户端版本
	/**
	 * Only assigned when the package lookup succeeds; it stays null otherwise.
	 */
	public static String PACKAGE_NAME;											//包名
	public static String TERMINAL_TYPE; 										//终端类型
	
	public static String URL_API_SERVER;										//接口地址
	/**
	 * Each URL_ field from here to URL_GET_GOODS_BOOKING_DETAILS is filled in init as
	 * URL_API_SERVER plus a trimmed property value; the property key does not always match the
	 * field name.
	 */
	public static String URL_ENROL_CHECKUSER;									//验证用户是否已经注册地址 
	public static String URL_USER_REGISTER;										//注册地址 
	public static String URL_LOSE_PASSWORD;										//忘记密码地址
	public static String URL_LOGIN_USER;										//用户登录地址
	public static String URL_UPLOAD_PERSON_PHOTOS;								//个人上传图片地址
	public static String URL_USER_LOGOUT;										//用户注销地址 
	public static String URL_RESET_PASSWORD;									//重置用户密码地址 
	public static String URL_UPLOAD_AVATAR;										//上传用户头像
	/**
	 * Reads key "url_user_infor", while URL_GET_USERINFO and URL_GET_USER_HOME read their own
	 * separate keys, so these three may point to different endpoints.
	 */
	public static String URL_USER_INFOR;										//获取用户信息
	public static String URL_GET_ADS;											//获取广告信息
	public static String URL_CHECK_VALIDATE_CODE;								//检查验证码接口
	public static String URL_SEND_FEEDBACK;										//提交反馈信息接口
	public static String URL_CHANGE_PHONE;										//修改手机号接口
	public static String URL_UPDATE_PERSON_INFO;								//编辑个人信息接口
	public static String URL_PROVINCE_INFO;										//获取省份信息
	public static String URL_CITY_INFO;											//获取城市信息
	public static String URL_AREA_INFO;											//获取区域信息
	public static String URL_GET_APP_HOME;										//获取菜单扎堆地址
	public static String URL_SEARCH_PROJECT_LIST;								//项目列表地址
	public static String URL_SEARCH_FUND_LIST;									//基金列表地址
	public static String URL_GET_FUND_DETAIL;									//基金详情信息地址
	public static String URL_GET_PROJECT_DETAIL;								//项目详情信息地址
	public static String URL_GET_CLUB_LIST;										//沙龙列表信息地址
	public static String URL_GET_CLUB_DETAIL;									//沙龙详情信息地址
	public static String URL_GET_ACTIVE_LIST;									//活动列表信息地址
	public static String URL_GET_ACTIVE_DETAIL;									//活动详情信息地址
	public static String URL_GET_ARTICLE_LIST;									//文章列表信息地址
	public static String URL_ADD_COLLECT;										//添加收藏地址 
	public static String URL_GET_UPLOADFILE_LIST;								//商业计划书下载列表地址
	public static String URL_ADD_RECOMMEND_PROJECT;								//推荐项目接口
	public static String URL_SEND_FUND;											//发布基金接口
	public static String URL_GET_COLLECTPROJECT_LIST;							//我收藏的项目接口
	public static String URL_GET_RECOMMENDPROJECT_LIST;							//我推荐的项目接口
	public static String URL_REQUEST_RESETPWD;									//找回密码
	public static String URL_GET_USERINFO;										//获取用户信息接口
	public static String URL_GET_NOTICE_LIST;									//获取公告列表
	public static String URL_SEARCH_PROJECTTYPE_LIST;							//获取项目行业类型
	public static String URL_SEARCH_TAKEPROJECT_LIST;							//寻找项目列表
	public static String URL_GET_RECEIVE_RECOMMENDPROJECT_LIST;					//别人推荐给我的项目列表
	public static String URL_GET_COLLECTFUND_LIST;								//收藏list
	public static String URL_SEARCH_TAKEFUND_LIST;								//looking for fund list
	public static String URL_GET_ABROAD_COUNTTYS;								//获取国家信息
	public static String URL_TAKE_PROJECT;										//寻找项目
	public static String URL_SEND_PROJECT;										//发布项目
	public static String URL_USER_IDENTIFY;										//获取用户认证信息
	public static String URL_GET_VIEW_FUND_LIST;								//看基金list
	public static String URL_VIEW_FUND_CONTACT;									//获取看基金list联系方式
	public static String URL_GET_TAKE_PROJECT;									//获取寻找项目list
	public static String URL_TAKE_FUND;											//寻找基金
	public static String URL_GET_TAKE_FUND;										//获取寻找基金list联系方式 
	public static String URL_DELETE_COLLECT;									//删除收藏
	public static String URL_BOOK_GOODS;										//预定商品
	public static String URL_PAY_MONEY;											//支付钱款地址
	public static String URL_COMFIRM_PAY;										//支付完成确认
	public static String URL_JOIN_ACTIVE;										//参加活动地址
	public static String URL_MY_VIEW_FUND_LIST;									//我看的基金list
	public static String URL_MY_VIEW_PROJECT_LIST;								//我看的项目list
	public static String URL_THIRD_REQUEST_TOKEN;								//第三方获取用户信息
	public static String URL_GET_USER_ACCOUNT_LOG;								//获取用户账户列表明细
	public static String URL_UPDATE_PROJECT_STATUS;								//更新项目状态
	public static String URL_UPDATE_FUND;										//修改基金
	public static String URL_UPDATE_PROJECT;									//修改项目
	public static String URL_SEND_GOODS;										//发布专场
	public static String URL_GET_USER_HOME;										//获取用户信息
	public static String URL_GET_GOODS_KEYWORDS;								//获取展场关键字
	public static String URL_GET_FRIEND_NEWS_LIST;								//获取好友动态list
	public static String URL_GET_NEARLY_USERS;									//获取附近的人list 
	public static String URL_GET_RECOMMEND_USERS;								//获取推荐人列表
	public static String URL_ADD_SUGGEST;										//修改(添加)投资偏好
	public static String URL_SEND_NEWS;											//发布新闻动态
	public static String URL_GET_NEWS_LIST;										//获取单个用户动态list
	public static String URL_GET_MYSHOP_GOODS;									//获取我的商品展场list
	public static String URL_GET_NEWS;											//获取动态信息
	public static String URL_GET_NEWS_COMMENTS;									//获取评论
	public static String URL_SEARCH_USERS;										//搜索用户
	public static String URL_GET_USER_NEWS;										//获取我的(别人)朋友圈
	public static String URL_SEND_NEWS_COMMENTS;								//发布评论
	public static String URL_DELETE_NEWS_COMMENTS;								//删除评论
	public static String URL_GET_GOODS_DETAIL;									//获取商品详情
	public static String URL_ADD_UPDATE_SHOPPING_LIST;							//购物车添加修改
	public static String URL_GET_SHOPPING_LIST;									//获取购物车
	public static String URL_GET_SHOPPING_LIST_COUNT;							//获取购物车数量
	public static String URL_CART_DELETE_GOODS;									//删除购物车中商品
	public static String URL_BATCH_GET_USERS;									//批量获取用户信息
	public static String URL_RESERVATION_RECORD;								//预定记录
	public static String URL_GET_PAY_GOODS_LIST;								//获取已购list
	public static String URL_GET_GOODS_BOOKING_DETAILS;							//获取商品预定详情
	/**
	 * Lies under the external storage root rather than under PATH_SYSTEM_CACHE, and init does not
	 * create this directory.
	 */
	public static String PATH_USER_SAVE_IMAGE;									//用户保存图片路径
	/**
	 * The external app cache directory plus "/system", or the internal cache directory plus
	 * "/system" when the external lookup fails; the other cache paths below are built from it.
	 */
	public static String PATH_SYSTEM_CACHE;										//系统缓存目录 
	public static String PATH_IMAGE_TEMP_PATH;									//图片临时路径
	public static String PATH_CACHE_IMAGES;										//图片缓存路径
	public static String PATH_CACHE_AD;											//广告缓存路径
	/**
	 * Ends with a slash, so PATH_IMAGE_TEMP_PATH becomes ".../temp//imageTemp/"; java.io.File
	 * collapses the doubled separator when the directory is created.
	 */
	public static String PATH_TEMP; 											//临时目录
	public static String PATH_FEEDBACK;											//反馈路径
	/**
	 * Path of a file, not a directory; init makes sure it exists, empty if newly created.
	 */
	public static String PATH_CACHE_CURRENT_USER;								//缓存用户信息地址
	/**
	 * 初始化配置信息
	 * @param context
	 */
	public static void init(Context context) throws IOException {
		// The resource is looked up by name at runtime, so a file res/raw/config must ship with
		// the app.
		String name = "config";
		// getIdentifier returns 0 when no such resource exists, and openRawResource then throws
		// Resources.NotFoundException out of init.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());

		// 读取配置文件
		InputStream inStream = context.getResources().openRawResource(id);
		// A new Properties object is created on every call, so keys from an earlier load do not
		// carry over.
		props = new Properties();
		try {
			// An IOException from a malformed stream propagates to the caller, but the finally
			// block still closes the stream first.
			props.load(inStream);
		} finally {
			inStream.close();
		}
		
		// 日志级别只被读取, 未被保存
		props.getProperty("log_level").trim().toLowerCase();
		//读取语言设置
		LANGUAGE = props.getProperty("language").trim();
		// Must run after LANGUAGE is assigned, because setLocale reads that field.
		setLocale(context);
		
		//读取系统默认参数 
		APP = props.getProperty("app").trim(); 
		// These values are required keys even when unused elsewhere, since a missing one aborts
		// init with an exception.
		API_VERSION = props.getProperty("api_version").trim();
		APP_VERSION = props.getProperty("app_version").trim();
		TERMINAL_TYPE = props.getProperty("terminal_type").trim();
		
		// Has to be assigned before the URL block below, which concatenates onto it; reading it
		// later would prefix "null".
		URL_API_SERVER = props.getProperty("url_api_server").trim();
		
		try{
		    // Flags 0 requests only the basic package data; this lookup replaces the version read
		    // from the properties a few lines earlier.
		    PackageInfo pk = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    APP_VERSION = pk.versionName;
		    // Left unassigned if getPackageInfo throws, because the catch block only sets
		    // APP_VERSION.
		    PACKAGE_NAME = pk.packageName;
		}catch (Exception e) {
			// Fallback version used when the package manager lookup throws; PACKAGE_NAME is not
			// set on this path.
			APP_VERSION = "1.0.0";
		}
		
		/************************* 接口 ***************************************/
		URL_ENROL_CHECKUSER = URL_API_SERVER + props.getProperty("url_enrol_checkUser").trim();  
		URL_USER_REGISTER = URL_API_SERVER + props.getProperty("url_user_register").trim();
		URL_LOSE_PASSWORD = URL_API_SERVER + props.getProperty("url_lose_password").trim();
		URL_LOGIN_USER = URL_API_SERVER + props.getProperty("url_login_user").trim();
		URL_UPLOAD_PERSON_PHOTOS = URL_API_SERVER + props.getProperty("url_upload_person_photos").trim();
		URL_USER_LOGOUT = URL_API_SERVER + props.getProperty("url_user_logout").trim();
		URL_RESET_PASSWORD = URL_API_SERVER + props.getProperty("url_reset_password").trim();
		URL_UPLOAD_AVATAR = URL_API_SERVER + props.getProperty("url_upload_avatar").trim();
		URL_USER_INFOR = URL_API_SERVER + props.getProperty("url_user_infor").trim();
		// The property key is singular "url_get_ad" although the field is named URL_GET_ADS.
		URL_GET_ADS = URL_API_SERVER + props.getProperty("url_get_ad").trim();
		URL_CHECK_VALIDATE_CODE = URL_API_SERVER + props.getProperty("url_check_validatecode").trim();
		URL_SEND_FEEDBACK = URL_API_SERVER + props.getProperty("url_send_feedback").trim();
		URL_CHANGE_PHONE = URL_API_SERVER + props.getProperty("url_change_phone_number").trim();
		URL_UPDATE_PERSON_INFO = URL_API_SERVER + props.getProperty("url_update_person_info").trim();
		URL_PROVINCE_INFO = URL_API_SERVER + props.getProperty("url_province_info").trim();
		URL_CITY_INFO = URL_API_SERVER + props.getProperty("url_city_info").trim();
		URL_AREA_INFO = URL_API_SERVER + props.getProperty("url_area_info").trim();
		URL_GET_APP_HOME = URL_API_SERVER + props.getProperty("url_get_app_home").trim();
		URL_SEARCH_PROJECT_LIST = URL_API_SERVER + props.getProperty("url_search_project_list").trim();
		URL_SEARCH_FUND_LIST = URL_API_SERVER + props.getProperty("url_search_fund_list").trim();
		URL_GET_FUND_DETAIL = URL_API_SERVER + props.getProperty("url_get_fund_detail").trim();
		URL_GET_PROJECT_DETAIL = URL_API_SERVER + props.getProperty("url_get_project_detail").trim();
		URL_GET_CLUB_LIST = URL_API_SERVER + props.getProperty("url_get_club_list").trim();
		URL_GET_CLUB_DETAIL = URL_API_SERVER + props.getProperty("url_get_club_detail").trim();
		URL_GET_ACTIVE_LIST = URL_API_SERVER + props.getProperty("url_get_active_list").trim();
		URL_GET_ACTIVE_DETAIL = URL_API_SERVER + props.getProperty("url_get_active_detail").trim();
		URL_GET_ARTICLE_LIST = URL_API_SERVER + props.getProperty("url_get_article_list").trim();
		URL_ADD_COLLECT = URL_API_SERVER + props.getProperty("url_add_collect").trim();
		URL_GET_UPLOADFILE_LIST = URL_API_SERVER + props.getProperty("url_get_uploadfile_list").trim();
		URL_ADD_RECOMMEND_PROJECT = URL_API_SERVER + props.getProperty("url_add_recommend_project").trim();
		URL_SEND_FUND = URL_API_SERVER + props.getProperty("url_send_fund").trim();
		URL_GET_COLLECTPROJECT_LIST = URL_API_SERVER + props.getProperty("url_get_collectproject_list").trim();
		URL_GET_RECOMMENDPROJECT_LIST = URL_API_SERVER + props.getProperty("url_get_recommendproject_list").trim();
		URL_REQUEST_RESETPWD = URL_API_SERVER + props.getProperty("url_request_resetPwd").trim();
		URL_GET_USERINFO = URL_API_SERVER + props.getProperty("url_get_userinfo").trim();
		URL_GET_NOTICE_LIST = URL_API_SERVER + props.getProperty("url_get_notice_list").trim();
		URL_SEARCH_TAKEPROJECT_LIST = URL_API_SERVER + props.getProperty("url_search_takeproject_list").trim();
		URL_SEARCH_PROJECTTYPE_LIST = URL_API_SERVER + props.getProperty("url_search_projecttype_list").trim();
		URL_GET_RECEIVE_RECOMMENDPROJECT_LIST = URL_API_SERVER + props.getProperty("url_get_receive_recommendproject_list").trim();
		URL_GET_COLLECTFUND_LIST = URL_API_SERVER + props.getProperty("url_get_collectfund_list").trim();
		URL_SEARCH_TAKEFUND_LIST = URL_API_SERVER + props.getProperty("url_search_takefund_list").trim();
		// The field name is spelled COUNTTYS, while the property key is "url_get_abroad_countrys".
		URL_GET_ABROAD_COUNTTYS = URL_API_SERVER + props.getProperty("url_get_abroad_countrys").trim();
		URL_TAKE_PROJECT = URL_API_SERVER + props.getProperty("url_take_project").trim();
		URL_SEND_PROJECT = URL_API_SERVER + props.getProperty("url_send_project").trim();
		URL_USER_IDENTIFY = URL_API_SERVER + props.getProperty("url_user_identify").trim();
		URL_GET_VIEW_FUND_LIST = URL_API_SERVER + props.getProperty("url_get_view_fund_list").trim();
		URL_VIEW_FUND_CONTACT = URL_API_SERVER + props.getProperty("url_view_fund_contact").trim();
		URL_GET_TAKE_PROJECT = URL_API_SERVER + props.getProperty("url_get_take_project").trim();
		URL_TAKE_FUND = URL_API_SERVER + props.getProperty("url_take_fund").trim();
		URL_GET_TAKE_FUND = URL_API_SERVER + props.getProperty("url_get_take_fund").trim();
		URL_DELETE_COLLECT = URL_API_SERVER + props.getProperty("url_delete_collect").trim();
		URL_PAY_MONEY = URL_API_SERVER + props.getProperty("url_pay_money").trim();
		URL_COMFIRM_PAY = URL_API_SERVER + props.getProperty("url_comfirm_pay").trim();
		URL_JOIN_ACTIVE = URL_API_SERVER + props.getProperty("url_join_active").trim();
		URL_MY_VIEW_FUND_LIST = URL_API_SERVER + props.getProperty("url_my_view_fund_list").trim();
		URL_MY_VIEW_PROJECT_LIST = URL_API_SERVER + props.getProperty("url_my_view_project_list").trim();
		URL_THIRD_REQUEST_TOKEN = URL_API_SERVER + props.getProperty("url_third_request_token").trim();
		URL_GET_USER_ACCOUNT_LOG = URL_API_SERVER + props.getProperty("url_get_user_account_log").trim();
		URL_UPDATE_PROJECT_STATUS = URL_API_SERVER + props.getProperty("url_update_project_status").trim();
		URL_UPDATE_FUND = URL_API_SERVER + props.getProperty("url_update_fund").trim();
		URL_UPDATE_PROJECT = URL_API_SERVER + props.getProperty("url_update_project").trim();
		URL_GET_GOODS_KEYWORDS = URL_API_SERVER + props.getProperty("url_get_goods_keywords").trim();
		URL_GET_FRIEND_NEWS_LIST = URL_API_SERVER + props.getProperty("url_get_friend_news_list").trim();
		URL_GET_NEARLY_USERS = URL_API_SERVER + props.getProperty("url_get_nearly_users").trim();
		URL_GET_RECOMMEND_USERS = URL_API_SERVER + props.getProperty("url_get_recommend_users").trim();
		URL_ADD_SUGGEST = URL_API_SERVER + props.getProperty("url_add_suggest").trim();
		URL_SEND_NEWS = URL_API_SERVER + props.getProperty("url_send_news").trim();
		URL_GET_NEWS_LIST = URL_API_SERVER + props.getProperty("url_get_news_list").trim();
		URL_GET_MYSHOP_GOODS = URL_API_SERVER + props.getProperty("url_get_myshop_goods").trim();
		URL_SEND_GOODS = URL_API_SERVER + props.getProperty("url_send_goods").trim();
		URL_GET_USER_HOME = URL_API_SERVER + props.getProperty("url_get_user_home").trim();
		URL_GET_NEWS_COMMENTS = URL_API_SERVER + props.getProperty("url_get_news_comments").trim();
		URL_SEARCH_USERS = URL_API_SERVER + props.getProperty("url_search_users").trim();
		URL_GET_USER_NEWS = URL_API_SERVER + props.getProperty("url_get_user_news").trim();
		URL_SEND_NEWS_COMMENTS = URL_API_SERVER + props.getProperty("url_send_news_comments").trim();
		URL_DELETE_NEWS_COMMENTS = URL_API_SERVER + props.getProperty("url_delete_news_comments").trim();
		URL_GET_GOODS_DETAIL = URL_API_SERVER + props.getProperty("url_get_goods_detail").trim();
		URL_ADD_UPDATE_SHOPPING_LIST = URL_API_SERVER + props.getProperty("url_add_update_shopping_list").trim();
		URL_GET_SHOPPING_LIST = URL_API_SERVER + props.getProperty("url_get_shopping_list").trim();
		URL_GET_SHOPPING_LIST_COUNT = URL_API_SERVER + props.getProperty("url_get_shopping_list_count").trim();
		URL_CART_DELETE_GOODS = URL_API_SERVER + props.getProperty("url_cart_delete_goods").trim();
		// Placed later than in the field list; the order of these assignments does not matter
		// because each depends only on URL_API_SERVER and props.
		URL_BOOK_GOODS = URL_API_SERVER + props.getProperty("url_book_goods").trim();
		URL_GET_NEWS = URL_API_SERVER + props.getProperty("url_get_news").trim();
		URL_BATCH_GET_USERS = URL_API_SERVER + props.getProperty("url_batch_get_users").trim();
		URL_RESERVATION_RECORD = URL_API_SERVER + props.getProperty("url_reservation_record").trim();
		URL_GET_PAY_GOODS_LIST = URL_API_SERVER + props.getProperty("url_get_pay_goods_list").trim();
		// This key lacks the "url_" prefix used by every other endpoint key, so the properties
		// file must use "get_goods_booking_details".
		URL_GET_GOODS_BOOKING_DETAILS = URL_API_SERVER + props.getProperty("get_goods_booking_details").trim();
		/********************************************************** 地址与参数部分 **********************************************************************/
		BMAP_KEY = props.getProperty("bmap_key").trim();
		// Stored verbatim after trimming, like BMAP_KEY, with no server prefix.
		IM_ACCOUNT_PASSWORD = props.getProperty("im_account_password").trim();
		//系统缓存目录
		try{
			// getExternalCacheDir can return null when external storage is unavailable, and the
			// resulting NullPointerException sends control to the internal cache fallback.
			PATH_SYSTEM_CACHE = context.getExternalCacheDir().getPath() + "/system";
		}catch (Exception e) {
			// The internal cache directory is used only on that failure path; the "/system" suffix
			// is the same either way.
			PATH_SYSTEM_CACHE = context.getCacheDir().getPath() + "/system";
		} 
		//图片保存路径
		PATH_USER_SAVE_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/images";
		// The trailing slash is kept in the stored path, so callers append file names directly.
		PATH_TEMP = PATH_SYSTEM_CACHE + "/temp/"; 
		File file_temp = new File(PATH_TEMP);
		// mkdirs also creates the "system" directory itself; its boolean result is ignored, so a
		// failure shows up only when files are written later.
		file_temp.mkdirs();
		PATH_IMAGE_TEMP_PATH = PATH_TEMP + "/imageTemp/";
		file_temp = new File(PATH_IMAGE_TEMP_PATH);
		file_temp.mkdir();
		//图片缓存路径
		PATH_CACHE_IMAGES = PATH_SYSTEM_CACHE + "/images/";
		file_temp = new File(PATH_CACHE_IMAGES);
		// Same pattern: the path keeps a trailing slash, and mkdirs ensures the parents exist.
		file_temp.mkdirs();
		//广告
		PATH_CACHE_AD = PATH_SYSTEM_CACHE + "/ad/";
		file_temp = new File(PATH_CACHE_AD);
		// The advertising cache sits beside the image cache under PATH_SYSTEM_CACHE.
		file_temp.mkdirs();
		//反馈目录
		PATH_FEEDBACK = PATH_SYSTEM_CACHE + "/feedback/";
		file_temp = new File(PATH_FEEDBACK);
		// The feedback directory is created eagerly so later writes can assume it exists.
		file_temp.mkdirs();
		//用户信息缓存文件路径
		PATH_CACHE_CURRENT_USER = PATH_SYSTEM_CACHE + "/user.dat";
		file_temp = new File(PATH_CACHE_CURRENT_USER);
		// createNewFile returns false without error when the file already exists, so cached user
		// data survives restarts; it would throw IOException if PATH_SYSTEM_CACHE were missing,
		// and the mkdirs calls above prevent that.
		file_temp.createNewFile();
	}
	
	/**
	 * 设置语言
	 * @param context
	 */
	private static void setLocale(Context context) {
		// Simplified Chinese is the default whenever LANGUAGE does not match the traditional tag.
		Locale locale = Locale.SIMPLIFIED_CHINESE;
		// Builds the tag from the Locale constant's language and country codes, giving "zh_TW".
		String tw = Locale.TRADITIONAL_CHINESE.getLanguage() + "_" + Locale.TRADITIONAL_CHINESE.getCountry();
		// equals is case-sensitive, so "zh_tw" falls back to simplified Chinese; a null LANGUAGE
		// would throw here.
		if (LANGUAGE.equals(tw)) {
			locale = Locale.TRADITIONAL_CHINESE;
		}
		// Changes the JVM-wide default locale, which affects formatting done through
		// default-locale APIs everywhere in the process.
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		// Mutates the Configuration object the Resources instance returned; the change has no
		// effect on resources until the update call below.
		config.locale = locale;
		// Pushing the configuration back into Resources makes later string and resource lookups
		// through this context resolve in the chosen locale.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}
