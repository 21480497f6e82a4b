/*
 * Gson model shared by many replies and the base of PageMedia, UserGroupInfo, QuizzInfo and
 * Playlist.PlaylistInfo, which add their own keys. It is Serializable, so a whole item can be
 * stored or passed with its nested lists and prices. Field names are the JSON keys, except the two
 * TVOD prices, which are renamed.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one media item of any type (video, audio, playlist, quiz, event, ...).
 */
public class GeneralMediaInfo implements Serializable {
    public String id;
    public String collection;
    public String type;
    public String name;
    public String description;
    public String html_description;
    public String thumb_url;
    public String url;
    public String security;
    /**
     * duration and duration_in_seconds both arrive as strings, so parse them before any
     * arithmetic.
     */
    public String duration;
    public String duration_in_seconds;
    public String time_ago_in_words;
    public String media_type;
    public String media_file_type;
    public String media_file_sub_type;
    public String start;
    public String end;
    public String tvod_html_description;
    /**
     * Primitive counts and flags read 0 or false when their key is absent.
     */
    public int last_view_time;
    public int num_media;
    public int comments;
    public int likes;
    /**
     * deslikes is the server's spelling and must stay as written for Gson to bind it.
     */
    public int deslikes;
    public int views;
    public int num_audios;
    public boolean playlist_blocked;
    public boolean vr360;
    public boolean realtime;
    public boolean rating_perm;
    public boolean app_download;
    public boolean archive_download;
    public boolean comment_perm;
    public boolean chat_perm;
    public boolean donation_enabled;
    public boolean tvod_enabled;
    public boolean tvod_user;
    public boolean terminated;
    public boolean published;
    public boolean streaming;
    public boolean permanent;
    public LinkedList<String> formats;
    public LinkedList<Property> properties;
    public SubscriptionInfo tvod_subscription;
    /**
     * The rental and purchase offers share the TVODPrice type and differ only by their JSON key.
     */
    @SerializedName("tvod_rental_price")
    public TVODPrice tvOdRentalPrice;
    @SerializedName("tvod_purchase_price")
    public TVODPrice tvOdPurchasePrice;
    public List<String> tvod_payment_methods;
}
