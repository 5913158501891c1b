/*
 * Runs a foreground service that keeps the native engine's local server alive while the app is in
 * the background. onCreate gets the shared engine, posts the ongoing notification, starts the
 * server and flags the engine as foreground. If any of those steps throws, it stops the engine and
 * ends itself. The notification's Stop action sends the STOP action back to onStartCommand, which
 * stops the engine and the service. Any other start command only re-posts the notification so its
 * text follows the current language setting.
 */
package org.telsatia.videokor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class AgentService extends Service {
    private static final String CHANNEL = "video-kor-agent";
    static final String STOP = "org.telsatia.videokor.STOP_AGENT";
    private NativeEngine engine;
    /**
     * The notification is posted before startServer so the service is already in the foreground
     * when the server starts. On any exception, the engine is stopped only if it was obtained.
     */
    @Override public void onCreate(){super.onCreate();try{engine=NativeEngine.get(this);showNotification();engine.startServer();engine.setForeground(true);}catch(Exception e){if(engine!=null)engine.stop();stopSelf();}}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        if(intent!=null&&STOP.equals(intent.getAction())){if(engine!=null)engine.stop();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
        else if(engine!=null)try{showNotification();}catch(Exception ignored){}
        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }
    private void showNotification()throws Exception{
        // The "ru" default applies only when the key is absent. DataStore seeds language as "",
        // which notificationText also maps to Russian.
        String[]text=notificationText(engine.store.settings().optString("language","ru"));
        NotificationManager manager=getSystemService(NotificationManager.class);
        // Re-creating a channel with the same ID is allowed and updates its name and description,
        // so refreshes can relabel it.
        NotificationChannel channel=new NotificationChannel(CHANNEL,text[0],NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(text[1]);
        manager.createNotificationChannel(channel);
        // Request codes 1 and 2 keep the open and stop PendingIntents distinct. FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop=PendingIntent.getService(this,2,new Intent(this,AgentService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=new Notification.Builder(this,CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle("Video КӨР").setContentText(text[1]).setContentIntent(open)
            .setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,text[2],stop).build()).build();
        // Android 14 and later require a foreground service type at this call. Reusing the same
        // notification ID makes each refresh replace the existing notification.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)startForeground(43118,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);else startForeground(43118,notification);
    }
    /**
     * Returns the channel name, the description (also used as content text) and the stop button
     * label, in that order. For example, "de" gives the label "Stoppen", and any unlisted code
     * falls back to English.
     */
    private static String[]notificationText(String language){
        switch(language){
            case "ar":return new String[]{"وكيل Video КӨР","الوكيل متاح • واجهة API محلية","إيقاف"};
            case "zh":return new String[]{"Video КӨР 智能体","智能体可用 • 本地 API","停止"};
            case "es":return new String[]{"Agente Video КӨР","Agente disponible • API local","Detener"};
            case "pt":return new String[]{"Agente Video КӨР","Agente disponível • API local","Parar"};
            case "":
            case "ru":return new String[]{"ИИ-агент Video КӨР","ИИ-агент доступен • локальный API","Остановить"};
            case "de":return new String[]{"Video КӨР Agent","Agent verfügbar • lokale API","Stoppen"};
            case "ja":return new String[]{"Video КӨР エージェント","エージェント利用可能 • ローカル API","停止"};
            case "tr":return new String[]{"Video КӨР ajanı","Ajan kullanılabilir • yerel API","Durdur"};
            case "ko":return new String[]{"Video КӨР 에이전트","에이전트 사용 가능 • 로컬 API","중지"};
            case "sah":return new String[]{"Video КӨР ИИ агента","ИИ агент бэлэм • локальнай API","Тохтот"};
            case "kk":return new String[]{"Video КӨР ЖИ агенті","ЖИ агенті қолжетімді • жергілікті API","Тоқтату"};
            case "uz":return new String[]{"Video КӨР agenti","Agent mavjud • mahalliy API","Toʻxtatish"};
            case "uk":return new String[]{"ШІ-агент Video КӨР","ШІ-агент доступний • локальний API","Зупинити"};
            default:return new String[]{"Video КӨР agent","Agent available • local API","Stop"};
        }
    }
    /**
     * Returning null means clients cannot bind; the service only runs through start commands.
     */
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public void onDestroy(){if(engine!=null)engine.stop();super.onDestroy();}
}
