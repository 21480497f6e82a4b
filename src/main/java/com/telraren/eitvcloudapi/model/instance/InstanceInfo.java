/*
 * Carries the settings of one platform instance as parsed by Gson: branding colours, feature
 * switches, player options, login and subscription settings, the menu tree, and one TypeInfo per
 * content type. Each field is bound to the JSON key in its @SerializedName, so renaming a Java
 * field is harmless but changing an annotation value breaks parsing of that key. A key missing
 * from the response leaves its field at the Java default, which is false for switches, 0 for
 * numbers and null for strings, lists and objects. The class is Serializable, so all the types it
 * holds must be Serializable too for the whole object to serialize.
 */
package com.telraren.eitvcloudapi.model.instance;

import com.telraren.eitvcloudapi.model.quizzes.QuizzInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

public class InstanceInfo implements Serializable {

    @SerializedName("system_title")
    public String system_title;

    @SerializedName("domain")
    public String domain;

    /**
     * This is 0 when the key is absent, which cannot be told apart from a real zero offset.
     */
    @SerializedName("time_zone_utc_offset")
    public int time_zone_utc_offset;

    @SerializedName("language")
    public String language;

    @SerializedName("terms_of_service")
    public String terms_of_service;

    /**
     * Colour values are kept as the raw strings from the JSON, and nothing here parses or checks
     * them.
     */
    @SerializedName("color_header_bg")
    public String color_header_bg;

    @SerializedName("color_header_font")
    public String color_header_font;

    @SerializedName("color_primary_bg")
    public String color_primary_bg;

    @SerializedName("color_primary_font")
    public String color_primary_font;

    @SerializedName("color_menu_bg")
    public String color_menu_bg;

    @SerializedName("color_menu_font")
    public String color_menu_font;

    @SerializedName("color_body_bg")
    public String color_body_bg;

    @SerializedName("color_body_font")
    public String color_body_font;

    /**
     * app_download is read separately from the resolution, expiration and limit below, so those
     * three keep whatever the JSON sends even when downloads are off.
     */
    @SerializedName("app_download")
    public boolean app_download;

    @SerializedName("app_download_resolution")
    public String app_download_resolution;

    @SerializedName("app_download_expiration")
    public int app_download_expiration;

    @SerializedName("app_download_limit")
    public int app_download_limit;

    @SerializedName("user_create_public")
    public boolean user_create_public;

    @SerializedName("app_publishing_android")
    public boolean app_publishing_android;

    @SerializedName("user_simultaneous_access")
    public boolean user_simultaneous_access;

    @SerializedName("subchannel_navigation")
    public boolean subchannel_navigation;

    @SerializedName("player_watermark")
    public boolean player_watermark;

    /**
     * The show and hide values are plain ints read as sent, and nothing here checks how they
     * relate to each other or to player_watermark.
     */
    @SerializedName("player_watermark_show")
    public int player_watermark_show;

    @SerializedName("player_watermark_hide")
    public int player_watermark_hide;

    @SerializedName("player_progress")
    public boolean player_progress;

    @SerializedName("comment_moderation")
    public boolean comment_moderation;

    @SerializedName("app_display_views")
    public boolean app_display_views;

    @SerializedName("app_display_rating")
    public boolean app_display_rating;

    @SerializedName("app_display_duration")
    public boolean app_display_duration;

    @SerializedName("app_display_created_at")
    public boolean app_display_created_at;

    @SerializedName("app_display_comments")
    public boolean app_display_comments;

    @SerializedName("app_display_progress")
    public boolean app_display_progress;

    @SerializedName("app_navigation_bar")
    public boolean app_navigation_bar;

    @SerializedName("app_navigation_bar_position")
    public String app_navigation_bar_position;

    @SerializedName("app_search")
    public boolean app_search;

    @SerializedName("app_login_code")
    public boolean app_login_code;

    @SerializedName("app_login_screen")
    public boolean app_login_screen;

    @SerializedName("app_search_channel")
    public boolean app_search_channel;

    @SerializedName("app_search_category")
    public boolean app_search_category;

    @SerializedName("subscription_enabled")
    public boolean subscription_enabled;

    @SerializedName("tvod_enabled")
    public boolean tvod_enabled;

    @SerializedName("facebook_login")
    public boolean facebook_login;

    @SerializedName("google_login")
    public boolean google_login;

    @SerializedName("menu_customization")
    public boolean menu_customization;

    @SerializedName("achievement_enabled")
    public boolean achievement_enabled;

    @SerializedName("achievement_display_leaderboard")
    public boolean achievement_display_leaderboard;

    @SerializedName("achievement_certificate")
    public boolean achievement_certificate;

    @SerializedName("app_subscription_subscribe")
    public boolean app_subscription_subscribe;

    @SerializedName("chromecast_enabled")
    public boolean chromecast_enabled;

    /**
     * Each element is the root of an EitvMenuItem tree whose children hold the nested entries.
     */
    @SerializedName("menu_items")
    public LinkedList<EitvMenuItem> menu_items;

    /**
     * The Java name differs from the JSON key subscription_cancellation_quiz, so code must refer
     * to it as cancellation_quiz.
     */
    @SerializedName("subscription_cancellation_quiz")
    public QuizzInfo cancellation_quiz;

    /**
     * From here on, each content type has its own TypeInfo under its own key, and any of them is
     * null when the response leaves that key out.
     */
    @SerializedName("user_group")
    public TypeInfo userGroupInfo;

    @SerializedName("video")
    public TypeInfo videoInfo;

    @SerializedName("quiz")
    public TypeInfo quizInfo;

    @SerializedName("audio")
    public TypeInfo audioInfo;

    @SerializedName("playlist")
    public TypeInfo playlistInfo;

    @SerializedName("embed")
    public TypeInfo embedInfo;

    @SerializedName("page")
    public TypeInfo pageInfo;

    @SerializedName("event")
    public TypeInfo eventInfo;

    @SerializedName("donation")
    public TypeInfo donationInfo;

    @SerializedName("channel")
    public TypeInfo channelInfo;

    @SerializedName("category")
    public TypeInfo categoryInfo;

    @SerializedName("subchannel")
    public TypeInfo subchannelInfo;

    @SerializedName("archive")
    public TypeInfo archiveInfo;

    @SerializedName("code")
    public TypeInfo codeInfo;

    @SerializedName("leaderboard")
    public TypeInfo leaderboardInfo;

    @SerializedName("achievement")
    public TypeInfo achievementInfo;

    @SerializedName("community")
    public TypeInfo communityInfo;

    @SerializedName("home")
    public TypeInfo homeInfo;

    @SerializedName("guide")
    public TypeInfo guideInfo;

    @SerializedName("unified_media")
    public boolean unified_media;

    /**
     * The key is kept as the string that was sent, and nothing here decodes or checks it.
     */
    @SerializedName("subscription_public_key")
    public String subscription_public_key;

    @SerializedName("ga_tracking_id")
    public String ga_tracking_id;

    @SerializedName("ad_tag_url")
    public String ad_tag_url;

    /**
     * subscription_type and subscription_multiple are read independently of subscription_enabled
     * above.
     */
    @SerializedName("subscription_type")
    public String subscription_type;

    @SerializedName("subscription_multiple")
    public boolean subscription_multiple;

    @SerializedName("subscription_currency_symbol")
    public String subscription_currency_symbol;

    @SerializedName("subscription_terms_of_service")
    public String subscription_terms_of_service;

    /**
     * tvodInfo and tvod_enabled come from separate keys, so either one may be set without the
     * other.
     */
    @SerializedName("tvod")
    public TypeInfo tvodInfo;

    /**
     * Likewise, donation_enabled is read independently of donationInfo.
     */
    @SerializedName("donation_enabled")
    public boolean donation_enabled;
}
