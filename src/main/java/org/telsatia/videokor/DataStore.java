/*
 * Keeps all app state as one JSON document in private SharedPreferences. The document holds the
 * media, projects, tokens and effects arrays plus a settings object. The constructor also creates
 * the Media and Exports directories. Every instance method is synchronized, and each read hands
 * back a copy made by re-parsing toString, so callers never hold the live state. Mutations write
 * through persist with a synchronous commit. API tokens are stored only as SHA-256 hashes, and the
 * raw token is returned once, from createToken.
 */
package org.telsatia.videokor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DataStore {
    final File mediaDir, exportDir; private final SharedPreferences prefs; private JSONObject state;
    DataStore(Context context)throws Exception{
        prefs=context.getSharedPreferences("videokor-private",Context.MODE_PRIVATE); state=new JSONObject(prefs.getString("state","{}"));
        // Missing keys are filled in so a saved document lacking any collection still loads. The
        // default output folder is set only on Android 10 and later.
        for(String key:new String[]{"media","projects","tokens","effects"})if(!state.has(key))state.put(key,new JSONArray()); if(!state.has("settings"))state.put("settings",new JSONObject().put("language","").put("outputFolder",Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q?"Downloads/Video КӨР":""));
        // Uses the app's external files directory when one is available, otherwise internal
        // storage.
        File root=new File(context.getExternalFilesDir(null)==null?context.getFilesDir():context.getExternalFilesDir(null),"Video КӨР"); root.mkdirs(); mediaDir=new File(root,"Media"); mediaDir.mkdirs(); exportDir=new File(root,"Exports"); exportDir.mkdirs();
    }
    /**
     * commit() writes synchronously and returns false on failure, which is turned into an
     * exception for the caller.
     */
    synchronized void persist()throws Exception{if(!prefs.edit().putString("state",state.toString()).commit())throw new Exception("Could not save state");}
    synchronized JSONArray list(String key)throws Exception{return new JSONArray(state.getJSONArray(key).toString());}
    synchronized JSONObject find(String key,String id)throws Exception{JSONArray a=state.getJSONArray(key);for(int i=0;i<a.length();i++)if(a.getJSONObject(i).optString("id").equals(id))return new JSONObject(a.getJSONObject(i).toString());throw new IllegalArgumentException("Unknown "+key+" id");}
    /**
     * The input is copied, and an ID is assigned when none is present or it is empty. A matching
     * ID replaces the last match in place; otherwise the record is appended.
     */
    synchronized JSONObject upsert(String key,JSONObject o)throws Exception{o=new JSONObject(o.toString());if(o.optString("id").isEmpty())o.put("id",UUID.randomUUID().toString());JSONArray a=state.getJSONArray(key);int n=-1;for(int i=0;i<a.length();i++)if(a.getJSONObject(i).optString("id").equals(o.getString("id")))n=i;if(n<0)a.put(o);else a.put(n,o);persist();return new JSONObject(o.toString());}
    /**
     * Walking backwards keeps indices valid while removing, so every entry with the ID goes.
     * Persist runs even when nothing matched.
     */
    synchronized void remove(String key,String id)throws Exception{JSONArray a=state.getJSONArray(key);for(int i=a.length()-1;i>=0;i--)if(a.getJSONObject(i).optString("id").equals(id))a.remove(i);persist();}
    synchronized JSONObject settings()throws Exception{return new JSONObject(state.getJSONObject("settings").toString());}
    /**
     * Only these four keys are taken from the input; anything else is ignored.
     */
    synchronized JSONObject updateSettings(JSONObject in)throws Exception{JSONObject s=state.getJSONObject("settings");for(String key:new String[]{"language","outputFolder","outputTree","grantedTree"})if(in.has(key))s.put(key,in.get(key));persist();return settings();}
    /**
     * A missing or null expiresInDays means the token never expires; otherwise only 7 is accepted,
     * giving now + 604,800,000 ms. The 32 random bytes encode to 43 URL-safe characters, so a
     * token is 46 characters with its "vk_" prefix. The token records the granted folder current
     * at creation.
     */
    synchronized JSONObject createToken(JSONObject in)throws Exception{String scope=in.optString("scope","media");if(!(scope.equals("media")||scope.equals("device")))throw new IllegalArgumentException("scope must be media or device");if(settings().optString("grantedTree").isEmpty())throw new IllegalArgumentException("Choose an Android media folder first");if(scope.equals("device")&&!in.optBoolean("deviceConsent"))throw new IllegalArgumentException("Confirm device access first");Object expiry=in.opt("expiresInDays");boolean never=expiry==null||expiry==JSONObject.NULL;if(!never&&in.optInt("expiresInDays")!=7)throw new IllegalArgumentException("Expiry must be 7 days or null");byte[] b=new byte[32];new SecureRandom().nextBytes(b);String token="vk_"+Base64.encodeToString(b,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);long now=System.currentTimeMillis();JSONObject rec=new JSONObject().put("id",UUID.randomUUID().toString()).put("scope",scope).put("createdAt",now).put("expiresAt",never?JSONObject.NULL:now+7L*24*60*60*1000).put("hash",hash(token));rec.put("grantedTree",settings().getString("grantedTree"));upsert("tokens",rec);rec.remove("hash");rec.put("token",token);return rec;}
    /**
     * Returns copies without the hash or the granted folder, so listings expose only ID, scope and
     * timestamps.
     */
    synchronized JSONArray publicTokens()throws Exception{JSONArray a=list("tokens");for(int i=0;i<a.length();i++){a.getJSONObject(i).remove("hash");a.getJSONObject(i).remove("grantedTree");}return a;}
    /**
     * Strings outside 32–256 characters are refused before hashing. A null expiresAt never
     * expires, while a missing one reads as 0 and counts as expired. MessageDigest.isEqual
     * compares the hex hashes in constant time.
     */
    synchronized JSONObject authenticate(String token)throws Exception{if(token==null||token.length()<32||token.length()>256)return null;byte[] wanted=hash(token).getBytes(StandardCharsets.UTF_8);JSONArray a=state.getJSONArray("tokens");for(int i=0;i<a.length();i++){JSONObject r=a.getJSONObject(i);long exp=r.isNull("expiresAt")?Long.MAX_VALUE:r.optLong("expiresAt",0);if(exp>System.currentTimeMillis()&&MessageDigest.isEqual(wanted,r.optString("hash").getBytes(StandardCharsets.UTF_8)))return new JSONObject(r.toString());}return null;}
    /**
     * Masking with 255 prevents sign extension, so each byte becomes two lower-case hex digits, 64
     * characters in total.
     */
    static String hash(String token)throws Exception{byte[] b=MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));StringBuilder out=new StringBuilder();for(byte x:b)out.append(String.format(Locale.ROOT,"%02x",x&255));return out.toString();}
}
