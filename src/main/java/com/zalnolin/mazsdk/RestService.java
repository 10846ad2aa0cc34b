/*
 * Declares the Retrofit endpoints the SDK calls and the request and response bodies that Gson maps
 * to and from JSON by field name. Each request body stamps api_token, brand and os "android", and
 * several also add a uid from Analytics.getUniqueId(). Every endpoint returns void and reports its
 * result through the Retrofit Callback passed last, so calls complete asynchronously. CreateStream
 * and ReStream wrap a list of ShareData in Share and take their private flag from the list's first
 * element, so that list must not be empty.
 */
package com.zalnolin.mazsdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;

interface RestService {

    /**
     * Body for the user endpoints (create, sign-in, Twitter login, password reset); the caller's
     * user map is nested under the "user" key, with token, brand, bundle id, uid and os beside it.
     */
    class MAZUser {
        String api_token;
        String brand;
        String os;
        String bundle_id;
        String uid;
        Map<String, Object> user;

        MAZUser(Map <String, Object> user, String api_token, String brand, String bundle_id) {
            this.user = user;
            this.api_token = api_token;
            this.brand = brand;
            this.bundle_id = bundle_id;
            this.uid = Analytics.getUniqueId();
            this.os = "android";
        }
    }

    class User {
        String email;
        String password;

        public User(String e_mail, String passwordText) {
            email = e_mail;
            password = passwordText;
        }
    }

    /**
     * Body for POST /clippings, which sends a new clipping and its share entries together in one
     * request.
     */
    class CreateStream {
        Clipping clipping;
        Share share;
        String api_token;
        String brand;
        String auth_token;
        /**
         * The JSON key is "private", a Java keyword, so the field needs another name plus this
         * annotation to keep the key.
         */
        @SerializedName("private")
        public boolean privateStream;
        String uid;
        String os;

        /**
         * The list must be non-empty, because list.get(0) throws IndexOutOfBoundsException on an
         * empty list; brand goes both into the nested Clipping and the top-level field.
         */
        public CreateStream(List<Float> rect, String source_url, String alt_url, String s3_path, String brand, String brand_dis, String p_name, List<ShareData> list, String api_token, String auth_token) {
            clipping = new Clipping(rect, source_url, alt_url, s3_path, brand, brand_dis, p_name);
            share = new Share(list);
            this.api_token = api_token;
            this.brand = brand;
            this.auth_token = auth_token;
            // The top-level private flag comes from the first share entry only, so the flags of
            // later entries do not change it.
            this.privateStream = list.get(0).privateStream;
            uid = Analytics.getUniqueId();
            this.os = "android";
        }

    }

    /**
     * Clipping fields for a new upload; they are private, but Gson reads fields by reflection, so
     * they are still serialized under these names.
     */
    class Clipping {
        private List<Float> rect;
        private String source_url;
        private String alt_url;
        private String s3_path;
        private String p_name;
        private String brand;
        private String brand_dis;

        Clipping(List<Float> rect, String source_url, String alt_url, String s3_path, String brand, String brand_dis, String p_name) {
            this.rect = rect;
            this.source_url = source_url;
            this.alt_url = alt_url;
            this.s3_path = s3_path;
            this.p_name = p_name;
            this.brand = brand;
            this.brand_dis = brand_dis;
        }
    }

    /**
     * Body for POST /clippings/{id}/reshare: the clipping already exists and is named in the path,
     * so only the share and caller identity are sent.
     */
    class ReStream {

        private Share share;
        private String api_token;
        private String brand;
        private String auth_token;
        private String uid;
        private String os;

        @SerializedName("private")
        public boolean privateStream;

        public ReStream(List<ShareData> list, String brand, String api_token, String auth_token) {
            share = new Share(list);
            this.api_token = api_token;
            this.brand = brand;
            this.auth_token = auth_token;
            // As in CreateStream, the first entry alone decides the private flag, and an empty
            // list throws here.
            this.privateStream = list.get(0).privateStream;
            uid = Analytics.getUniqueId();
            this.os = "android";

        }
    }
    /**
     * Groups share entries; shared_list holds only the first entry's type, e.g. entries typed "a"
     * then "b" give shared_list ["a"].
     */
    class Share {
        private List<ShareData> data;
        private List<String> shared_list;

        /**
         * The list is stored by reference, and data.get(0) needs at least one entry.
         */
        Share(List<ShareData> data) {
            this.data = data;
            shared_list = new ArrayList<>();
            shared_list.add(data.get(0).type);
        }

    }

    /**
     * One share target entry, used in request bodies and also filled from JSON inside UserShare
     * responses.
     */
    class ShareData {
        public String text;
        public String type;
        public List<String> hashtags;
        public String app_version;
        public String bundle_id;
        public String sys_version;
        public String model;
        @SerializedName("private")
        public boolean privateStream;


        public String fb_audience;
        public String photo_album;
        public String ev_notebook;

        /**
         * A null extras map leaves fb_audience, photo_album and ev_notebook null; a non-null map
         * missing a key also leaves that field null.
         */
        public ShareData(String text, String type, List<String> hashtags, String app_version, String bundle_id, String sys_version, String model, boolean privateStream, Map<String, String> extras) {
            this.text = text;
            this.type = type;
            this.hashtags = hashtags;
            this.app_version = app_version;
            this.bundle_id = bundle_id;
            this.sys_version = sys_version;
            this.model = model;
            this.privateStream = privateStream;
            if(extras != null) {
                this.fb_audience = extras.get("fb_audience");
                this.photo_album = extras.get("photo_album");
                this.ev_notebook = extras.get("ev_notebook");
            }
        }
    }

    /**
     * Response of GET /clippings/{id}/user_clipping; its nested Clipping shadows
     * RestService.Clipping, so inside this class the name means the response shape with server
     * fields such as _id and s3_url.
     */
    class UserClipping {
        public boolean success;
        public Clipping clipping;

        static class Clipping {
            public String brand;
            public String brand_dis;
            public List<Float> rect;
            public String landing_page;
            public String p_name;
            public String s3_path;
            public String s3_url;
            public String updated_at;
            public List<String> hashtags;
            public String _id;
            public String source_url;
            public String alt_url;
            public String access;
            public List<String> shared_list;
            public int reclip;
        }
    }

    /**
     * Response of GET /clippings/{id}/user_share; its nested Share is separate from the request
     * Share and reuses ShareData for the entries.
     */
    class UserShare {
        public boolean success;
        public Share share;

        static class Share {
            public String brand;
            public String brand_dis;
            public List<ShareData> data;
            public List<Float> rect;
            public String _id;
            public String landing_page;
            public String order;
            public String c_id;
            public String updated_at;
            public String source_url;
            public String s3_path;
            public String s3_url;
        }
    }

    /**
     * Body for flagging a clip; it only identifies the caller, since the clip id travels in the
     * path.
     */
    class FlagClip {

        private String api_token;
        private String auth_token;
        private String brand;
        private String uid;
        private String os;

        public FlagClip(String api_token, String brand ,String auth_token) {
            this.api_token = api_token;
            this.auth_token = auth_token;
            this.brand = brand;
            this.uid = Analytics.getUniqueId();
            this.os = "android";
        }
    }

    /**
     * Body for POST /events; the device id is supplied by the caller and sent under the key u_id
     * rather than uid.
     */
    class StreamEvent {
        Map<String, Object> event;
        String api_token;
        String brand;
        String os;
        String u_id;

        StreamEvent(Map <String, Object> event, String api_token, String brand, String u_id) {
            this.event = event;
            this.api_token = api_token;
            this.brand = brand;
            this.os = "android";
            this.u_id = u_id;
        }
    }

    /**
     * Body for the batch session endpoint, which takes a list, so the single session is wrapped in
     * a one-element list.
     */
    class StreamSession {
        ArrayList<Map<String, Object>> app_sessions;
        String api_token;
        String brand;
        String os;

        StreamSession(Map<String, Object> session, String api_token, String brand) {
            this.api_token = api_token;
            this.brand = brand;
            this.os = "android";
            this.app_sessions = new ArrayList<>();
            this.app_sessions.add(session);
        }
    }

    /**
     * The Accept header asks the server for JSON; the response is handed to the callback as a raw
     * map.
     */
    @POST("/users")
    @Headers("Accept: application/json")
    void createUser(
            @Body MAZUser user,
            Callback<Map<String, Object>> cb
    );

    @POST("/users/sign_in")
    @Headers("Accept: application/json")
    void signInUser(
            @Body MAZUser user,
            Callback<Map<String, Object>> cb
    );

    @POST("/users/twitter_login")
    @Headers("Accept: application/json")
    void twitterUserExists(
            @Body MAZUser user,
            Callback<Map<String, Object>> cb
    );

    @POST("/users/password")
    @Headers("Accept: application/json")
    void forgotPassword(
            @Body MAZUser user,
            Callback<Map<String, Object>> cb
    );

    @POST("/clippings")
    @Headers("Accept: application/json")
    void uploadClipToStream(
            @Body CreateStream event,
            Callback<Map<String, Object>> cb
    );

    /**
     * DELETE carries no body here, so the caller's params map is sent as query parameters next to
     * the id in the path.
     */
    @DELETE("/clippings/{id}")
    @Headers("Accept: application/json")
    void deleteUserClip(
            @Path("id") String id,
            @QueryMap Map<String, Object> params,
            Callback<Map<String, Object>> cb
    );

    @POST("/clippings/{id}/flag")
    @Headers("Accept: application/json")
    void flagClip(
            @Path("id") String id,
            @Body FlagClip flagClip,
            Callback<Map<String, Object>> cb
    );

    /**
     * Each entry of params becomes a query parameter; the JSON array returned is parsed into
     * ClipFeedData objects.
     */
    @GET("/clippings")
    @Headers("Accept: application/json")
    void getBrandFeed(@QueryMap Map<String, Object> params,
                                 Callback<List<ClipFeedData>> cb
    );

    @GET("/clippings/user")
    @Headers("Accept: application/json")
    void getBrandUserFeed(
            @QueryMap Map<String, Object> params,
            Callback<List<ClipFeedData>> cb
    );

    @POST("/events")
    @Headers("Accept: application/json")
    void logEvent(
            @Body StreamEvent event,
            Callback<Map<Object, Object>> cb
    );

    @POST("/devices")
    @Headers("Accept: application/json")
    void logFirstDeviceUse(
            @Body FirstDeviceUse firstDevice,
            Callback<Map<Object, Object>> cb
    );

    /**
     * The uid in the path and the uid inside FirstAccess are set separately by the caller, so
     * nothing here makes them match.
     */
    @POST("/devices/{uid}/status")
    @Headers("Accept: application/json")
    void logFirstStreamAccess(
            @Path("uid") String uid,
            @Body FirstAccess event,
            Callback<Map<Object, Object>> cb
    );

    /**
     * Overloads logFirstDeviceUse above; Java picks this one by its uid and FirstAccess
     * parameters, and it posts to stream_access.
     */
    @POST("/devices/{uid}/stream_access")
    @Headers("Accept: application/json")
    void logFirstDeviceUse(
            @Path("uid") String uid,
            @Body FirstAccess event,
            Callback<Map<Object, Object>> cb
    );

    /**
     * Sends StreamSession, which always holds exactly one session per call.
     */
    @POST("/app_sessions/batch")
    @Headers("Accept: application/json")
    void logSession(
            @Body StreamSession session,
            Callback<Map<Object, Object>> cb
    );

    @POST("/clippings/{id}/reshare")
    @Headers("Accept: application/json")
    void reStream(
            @Path("id") String id,
            @Body ReStream restreamBody,
            Callback<Map<String, Object>> cb
    );

    /**
     * Unlike the map-based calls, this response is parsed into the typed UserClipping class.
     */
    @GET("/clippings/{id}/user_clipping")
    @Headers("Accept: application/json")
    void getUserClipping(
            @Path("id") String id,
            @QueryMap Map<String, Object> params,
            Callback<UserClipping> cb
    );

    @GET("/clippings/{id}/user_share")
    @Headers("Accept: application/json")
    void getUserShare(
            @Path("id") String id,
            @QueryMap Map<String, Object> params,
            Callback<UserShare> cb
    );

    /**
     * Body for the device status endpoints; stream and clip start null and are set only when their
     * flag is true.
     */
    class FirstAccess {
        Boolean stream = null;
        Boolean clip = null;
        String api_token;
        String brand;
        String os;
        String uid;

        public FirstAccess(String api_token, String brand, String uid, boolean isStream, boolean isClip) {
            this.api_token = api_token;
            this.brand = brand;
            this.os = "android";
            this.uid = uid;
            // Only true is stored, so a false flag leaves the field null instead of holding false.
            if (isStream)
                this.stream = isStream;
            if (isClip)
                this.clip = isClip;
        }
    }

    /**
     * Body for POST /devices; the device map is sent as given, nested under the key "device".
     */
    class FirstDeviceUse {
        String api_token;
        String brand;
        String os;
        Map<String, Object> device;

        public FirstDeviceUse(String api_token, String brand, Map<String, Object> device) {
            this.api_token = api_token;
            this.brand = brand;
            this.os = "android";
            this.device = device;
        }
    }
}
