/*
 * Turns a caller-supplied JSON effect description into a normalized record with a fresh "custom_"
 * ID and a creation time. Missing fields take defaults, and any field that breaks its rule throws
 * IllegalArgumentException with a message stating the rule. The number helper applies defaults,
 * finiteness checks and inclusive ranges.
 */
package org.telsatia.videokor;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomEffects {
    static JSONObject validate(JSONObject in)throws Exception{
        String name=in.optString("name","Agent effect").trim(), shape=in.optString("shape","dot");
        if(name.isEmpty()||name.length()>120)throw new IllegalArgumentException("Effect name must be 1–120 characters");
        if(!Arrays.asList("dot","star","heart","streak").contains(shape))throw new IllegalArgumentException("shape must be dot, star, heart or streak");
        // A missing colors array becomes a single white entry, but an explicitly empty array is
        // rejected.
        JSONArray raw=in.optJSONArray("colors"); if(raw==null)raw=new JSONArray().put("#FFFFFF"); if(raw.length()<1||raw.length()>12)throw new IllegalArgumentException("Choose 1–12 colors");
        // Colors are stored upper-case, so "#ff00aa" becomes "#FF00AA".
        JSONArray colors=new JSONArray(); for(int i=0;i<raw.length();i++){String c=raw.getString(i);if(!c.matches("#[0-9a-fA-F]{6}"))throw new IllegalArgumentException("Colors must be #RRGGBB");colors.put(c.toUpperCase(Locale.ROOT));}
        // The bounds are ±(2^53−1), the range where every integer is exactly representable as a
        // double. The rint check rejects fractions such as 5.5 before the value is cast to long.
        double seed=number(in,"seed",173,-9.007199254740991E15,9.007199254740991E15); if(seed!=Math.rint(seed))throw new IllegalArgumentException("seed must be a safe integer");
        double count=number(in,"count",90,1,240); if(count!=Math.rint(count))throw new IllegalArgumentException("count must be an integer");
        // This check means optBoolean below only ever reads a real boolean or falls back to the
        // default.
        for(String bool:new String[]{"twinkle","glow"})if(in.has(bool)&&!(in.get(bool) instanceof Boolean))throw new IllegalArgumentException(bool+" must be a boolean");
        return new JSONObject().put("id","custom_"+UUID.randomUUID()).put("name",name).put("shape",shape).put("colors",colors).put("count",(int)count)
            .put("speed",number(in,"speed",60,10,300)).put("size",number(in,"size",3,1,12)).put("drift",number(in,"drift",0,-80,80))
            .put("twinkle",in.optBoolean("twinkle",true)).put("glow",in.optBoolean("glow",false)).put("seed",(long)seed).put("createdAt",System.currentTimeMillis());
    }
    /**
     * NaN and infinities are rejected along with out-of-range values. For example, a speed of 400
     * throws "speed must be 10.0–300.0".
     */
    private static double number(JSONObject src,String key,double def,double min,double max)throws Exception{double v=src.has(key)?src.getDouble(key):def;if(!Double.isFinite(v)||v<min||v>max)throw new IllegalArgumentException(key+" must be "+min+"–"+max);return v;}
}
