/*
 * Blocking wrapper around the server's pre-check-in service. The constructor builds one Retrofit
 * service over a two-thread pool. Each public method then makes a synchronous call on the caller's
 * thread and turns the returned Gson tree into an org.json object. It reads the envelope these
 * methods expect, where meta.success decides whether data is parsed by PreCheckInUtil or
 * CommentUtil. Failures from the network, an HTTP status, missing keys or a false success flag are
 * printed and turned into null or false, so callers cannot tell those cases apart.
 */
package com.cyletec.precheckin.api.preCheckIn;

import android.util.Log;

import com.cyletec.precheckin.HangApp;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.HangAPIClient;
import com.cyletec.precheckin.api.requestInterceptor.DefaultRequestInterceptor;
import com.cyletec.precheckin.model.Comment;
import com.cyletec.precheckin.model.PreCheckIn;
import com.cyletec.precheckin.model.User;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.requestObject.PreCheckInRequest;
import com.cyletec.precheckin.util.CommentUtil;
import com.cyletec.precheckin.util.LogH;
import com.cyletec.precheckin.util.PreCheckInUtil;
import com.cyletec.precheckin.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RetrofitError;

public class PreCheckInAPI {
    /**
     * Built once in the constructor and shared by all methods; its calls block until the server
     * answers.
     */
    private PreCheckInAPIInterface preCheckInService;


    public PreCheckInAPI(){
        final int THREAD_POOL_SIZE = 2;
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();
        HangAPIClient hangAPIClient = new HangAPIClient(HangApp.getInstance().getString(R.string.api_endpoint),
                requestInterceptor, executor);

        preCheckInService = hangAPIClient.createService(PreCheckInAPIInterface.class);

    }

    /**
     * Returns the parsed data array when meta.success is true, otherwise null; a response without
     * meta or data throws JSONException and also ends in null.
     */
    public List<PreCheckIn> listPreCheckIn(){
        try{
            // The Gson tree is printed to JSON text and parsed again by org.json, since the
            // PreCheckInUtil helpers here are handed org.json types.
            JSONObject responseFromServer = new JSONObject(preCheckInService.listPreCheckIn().toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToListPreCheckIns(responseFromServer.getJSONArray("data"));
            }
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as listPreCheckIn, against the archived list path.
     */
    public List<PreCheckIn> listOldPreCheckIn(){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.listOldPreCheckIn().toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToListPreCheckIns(responseFromServer.getJSONArray("data"));
            }
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the JSON body with org.json, converts it to a Map and posts it. Returns the
     * pre-check-in parsed from data, or null if building the body, the call, parsing or
     * meta.success fails.
     */
    public PreCheckIn preCheckIn(Venue venue, DateTime dateTime, Boolean isPublic,
                                 List<User> privateSelectedUsers, String optionalTitle){
        PreCheckIn preCheckIn = null;

        JSONObject venueJson;
        JSONObject privacyJson;
        JSONArray usersJson;

        JSONObject bodyRequest = new JSONObject();
        try{
            venueJson = new JSONObject();
            // org.json drops a key when put gets null, so venue fields that are null are simply
            // absent from the body.
            venueJson.put("address", venue.address);
            venueJson.put("city", venue.city);
            venueJson.put("country", venue.country);
            venueJson.put("lat", venue.lat);
            venueJson.put("lng", venue.lng);
            venueJson.put("name", venue.name);
            venueJson.put("foursquareId", venue.foursquareId);
            // categoryId is sent only when the venue has a category; reading it from a null
            // category would throw.
            if(venue.category != null){
                venueJson.put("categoryId", venue.category.categoryId);
            }
            venueJson.put("postCode", venue.postalCode);
            venueJson.put("state", venue.state);
            venueJson.put("venueType", venue.venueType);
            venueJson.put("photoUrl", venue.photoUrl);
            bodyRequest.put("venue", venueJson);

            privacyJson = new JSONObject();
            // isPublic is unboxed, so a null Boolean throws NullPointerException, which the
            // JSONException handler does not catch and which therefore reaches the caller; the
            // same holds for a null user list in the private case.
            if(isPublic){
                privacyJson.put("type", "PUBLIC");
            }else{
                privacyJson.put("type", "PRIVATE");
                usersJson = new JSONArray();
                JSONObject userJson;

                // An empty list sends a private pre-check-in with an empty users array.
                for (User user : privateSelectedUsers) {
                    userJson = new JSONObject();
                    userJson.put("parseUserId", user.parse_user_id);
                    usersJson.put(userJson);
                }
                privacyJson.put("users", usersJson);
            }
            bodyRequest.put("privacy", privacyJson);

            // The server receives whole seconds: 90,500 ms divides to 90, and the remainder is
            // dropped.
            bodyRequest.put("checkInAt", dateTime.getMillis()/1000);
            // The title key is left out entirely when StringUtil.isStringNullOrEmpty returns true.
            if(!StringUtil.isStringNullOrEmpty(optionalTitle)){
                bodyRequest.put("optionalTitle",optionalTitle);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try{
            // Gson reads the JSON text into a HashMap so the GsonConverter can write it back out
            // as the request body; Gson reads the numbers in it, such as lat, lng and checkInAt,
            // as Double.
            Map<String, Object> bodyRequestMap = new Gson()
                    .fromJson(bodyRequest.toString(),
                            new TypeToken<HashMap<String, Object>>(){}.getType());

            JsonElement resultCheckinInfo = preCheckInService.preCheckIn(bodyRequestMap);
            JSONObject resultCheckinJson = new JSONObject(resultCheckinInfo.toString());

            if(resultCheckinJson.getJSONObject("meta").getBoolean("success")){
                preCheckIn = PreCheckInUtil.parseJsonToPreCheckIn(
                        resultCheckinJson.getJSONObject("data"));
            }

            LogH.d("PreCheckinAPI", "Create Precheckin success");
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null unless every step succeeded and meta.success was true.
        return preCheckIn;
    }

    /**
     * Sets the pre-check-in to PRIVATE with exactly the given user ids and returns true only when
     * the server reports meta.success.
     */
    public boolean updatePrivacy(String preCheckInId, List<String> privateSelectedUsers){
        boolean result = false;

        JSONObject privacyJson;
        JSONArray usersJson;

        JSONObject bodyRequest = new JSONObject();
        try {
            privacyJson = new JSONObject();
            privacyJson.put("type", "PRIVATE");
            usersJson = new JSONArray();
            JSONObject userJson;

            // A null list throws NullPointerException here; the Exception handler logs it, and the
            // request still goes out with an empty JSON object as its body.
            for (String userId : privateSelectedUsers) {
                userJson = new JSONObject();
                userJson.put("parseUserId", userId);
                usersJson.put(userJson);
            }
            privacyJson.put("users", usersJson);
            bodyRequest.put("privacy", privacyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // This conversion sits outside any try, so an exception from Gson here goes to the caller.
        Map<String, Object> bodyRequestMap = new Gson()
                .fromJson(bodyRequest.toString(),
                        new TypeToken<HashMap<String, Object>>(){}.getType());

        try{
            JsonElement resultInfo = preCheckInService.updatePrivacy(preCheckInId, bodyRequestMap);
            JSONObject resultJson = new JSONObject(resultInfo.toString());
            if(resultJson.getJSONObject("meta").getBoolean("success")){
                result = true;
            }
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Posts to the viewed path and returns the pre-check-in the server sends back in data, or
     * null.
     */
    public PreCheckIn increaseView(String preCheckInId){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.increaseView(preCheckInId).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToPreCheckIn(responseFromServer.getJSONObject("data"));
            }
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same envelope handling as increaseView, against the joined path.
     */
    public PreCheckIn joinPreCheckIn(String preCheckInId){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.joinPreCheckIn(preCheckInId).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToPreCheckIn(responseFromServer.getJSONObject("data"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counterpart of joinPreCheckIn on the unjoined path; returns the parsed data or null.
     */
    public PreCheckIn unJoinPreCheckIn(String preCheckInId){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.unJoinPreCheckIn(preCheckInId).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToPreCheckIn(responseFromServer.getJSONObject("data"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns meta.success as is; any exception leaves result false, so false covers both a
     * refused and a failed delete.
     */
    public boolean deletePreCheckIn(String preCheckInId){
        boolean result = false;
        try{
            JSONObject response = new JSONObject(preCheckInService.deletePreCheckIn(preCheckInId).toString());
            result = response.getJSONObject("meta").getBoolean("success");
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends only the new time, read from preCheckIn.checkInAt, to the pre-check-in named by
     * preCheckIn.id.
     */
    public boolean updateTimeCheckIn(PreCheckIn preCheckIn){
        boolean result = false;

        try{
            PreCheckInRequest preCheckInRequest = new PreCheckInRequest();
            // Seconds, truncated as in preCheckIn; a null checkInAt throws NullPointerException,
            // which the Exception handler turns into false.
            preCheckInRequest.checkInAt = preCheckIn.checkInAt.getMillis()/1000;

            JSONObject response =  new JSONObject(preCheckInService.updateTimeCheckIn(preCheckIn.id,
                    preCheckInRequest).toString());
            result = response.getJSONObject("meta").getBoolean("success");
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the server's copy of one pre-check-in, or null; the data object is logged before it
     * is parsed.
     */
    public PreCheckIn getDetailOfPreCheckIn(String preCheckInId){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.getDetailOfPreCheckIn(preCheckInId).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                Log.d("" , "gson server "+responseFromServer.getJSONObject("data"));
                return PreCheckInUtil.parseJsonToPreCheckIn(responseFromServer.getJSONObject("data"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Gson serializes the Comment as the body; the server's data is parsed as a whole
     * pre-check-in, not as the comment.
     */
    public PreCheckIn addComment(String preCheckInId, Comment comment){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.addComment(preCheckInId, comment).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToPreCheckIn(responseFromServer.getJSONObject("data"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the comments of one pre-check-in, parsed by CommentUtil from the data array, or null
     * on any failure or false success.
     */
    public List<Comment> getComments(String preCheckInId){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.getComments(preCheckInId).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return CommentUtil.parseJsonToListComments(responseFromServer.getJSONArray("data"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Both ids go into the path; like addComment, the result is the pre-check-in parsed from data,
     * or null.
     */
    public PreCheckIn deleteComment(String preCheckInId, String commentId){
        try{
            JSONObject responseFromServer = new JSONObject(preCheckInService.deleteComment(preCheckInId, commentId).toString());
            if(responseFromServer.getJSONObject("meta").getBoolean("success")){
                return PreCheckInUtil.parseJsonToPreCheckIn(responseFromServer.getJSONObject("data"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
