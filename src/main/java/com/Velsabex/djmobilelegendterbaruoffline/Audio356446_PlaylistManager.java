/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: a load
 * intent reads a playlist file through Playlist.PlaylistLoader, checks its age and hands the
 * result to AudioService; an expand intent adds tracks from string-array resources to the current
 * playlist through Playlist.PlaylistExpander and can then save it; a save intent writes the
 * current playlist. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static queries can read it from any component without a service
 * instance. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * Cancel intents are caught in onStartCommand on the main thread, which sets flags that the worker
 * checks. The current playlist sits in a static field shared by every instance and the static
 * accessors.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 核心，管理播放列表背景服务，可以加载，拓展，保存和取消播放列表。
 *
 * @see <a href='http://www.developer.android.com/reference/android/app/IntentService.html'>IntentService</a>
 * @see <a href='http://www.developer.android.com/training/run-background-service/create-service.html'>Creating
 *      a Service that Runs on a Background Thread</a>
 * @see Playlist
 * @see AudioService
 */
public class Audio356446_PlaylistManager extends IntentService {
    // ----------------------------------------------------------------------
    // 公有变量: String constants
    // ----------------------------------------------------------------------
    //

    /**
     * Action 加载播放列表.
     */
    public static final String ACTION_LOAD = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.LOAD";
    /**
     * Action 拓展播放列表.
     */
    public static final String ACTION_EXPAND = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.EXPAND";
    /**
     * Action 保存播放列表.
     */
    public static final String ACTION_SAVE = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.SAVE";
    /**
     * Action 取消任何action.
     */
    public static final String ACTION_CANCEL = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.CANCEL";
    /**
     * Extra：当加载或者保存时文件名字
     */
    public static final String EXTRA_FILENAME = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME";
    /**
     * Extra: 描述的字符串数组资源id
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra: 文件的字符串数组资源id
     */
    public static final String EXTRA_FILES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra: 标题的字符串数组资源id
     */
    public static final String EXTRA_TITLES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra: the string array res Id for track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra: 播放列表文件允许的最大年龄（毫秒）.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra: 在拓展后是否需要保存.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra: 播放列表状态.
     */
    public static final String EXTRA_STATUS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS";
    /**
     * Extra: 播放列表id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preferences name.
     */
    private static final String PREFS_NAME = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager";
    /**
     * Preferences: 播放列表状态.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Broadcast: 播放列表载入.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast: 播放列表未载入.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast: 播放列表已拓展.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast: 播放列表已保存.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast: 有错误 action.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.ERROR";

    // ----------------------------------------------------------------------
    // 私有变量: fields
    // ----------------------------------------------------------------------
    //
    /**
     * Reference to current playlist.当前播放列表
     */
    private static Playlist currentPlaylist = null;
    //
    /**
     * Reference to current state. 注意，这也存储在 SharedPreferences 中。
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Playlist Loader. 加载和保存播放列表的对象。
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Playlist Expander. 拓展播放列表的对象。
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Was cancel signal received?请求取消
     */
    private volatile boolean cancelled = false;
    /**
     * Broadcast事件管理器.
     */
    private LocalBroadcastManager broadcastManager;

    // ----------------------------------------------------------------------
    // 构造方法: Constructors
    // ----------------------------------------------------------------------

    public Audio356446_PlaylistManager() {
        // 调用基类
        super(Audio356446_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds Load intent.
     */
    static Intent createLoadIntent(Context context, String fullFilename) {
        // The intent names this service class explicitly, so it is queued to onHandleIntent here;
        // the max age must be put explicitly because an intent without that extra falls back to
        // the 24-hour default there, and a null or empty filename is later rejected with
        // ERROR_LOADING.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio356446_PlaylistManager.class);
        // 包含播放列表描述配置文件是必需的
        intent.putExtra(Audio356446_PlaylistManager.EXTRA_FILENAME, fullFilename);
        // 0 表示不检查文件的年龄.
        intent.putExtra(Audio356446_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* ----------------------------------------------------------------------
     * 播放列表
     ----------------------------------------------------------------------- */

    /**
     * 从一个配置文件中加载播放列表.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stays null on every unsuccessful path (cancelled or failed load, stale file, missing
        // file, I/O error); the caller treats null as not loaded and relies on the status for the
        // reason.
        Playlist playlist = null;

        // 获取一个新的加载器.
        loader = new Playlist.PlaylistLoader();

        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy,
        // running on the main thread, can set its cancel mode while load() runs here.
        if (loader != null) {
            try {
                // The start time is taken before reading, so the file's age is measured against
                // when loading began; a slow read cannot push an otherwise fresh file past its
                // limit.
                long timeStartMillisecs = System.currentTimeMillis();
                // 读取文件.
                loader.load(this, filename);
                // No status is set on this path, so the LOADING status from onHandleIntent stays
                // in place; onHandleIntent then reports CANCELLED_LOADING if the loader was
                // cancelled, otherwise a NOT_LOADED broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // 已取消或中断: 没有播放列表.
                    return playlist;
                } else {
                    // Any positive limit turns on the age check, while zero or a negative value
                    // skips it. Example: with a limit of 86400000 and a file timestamp 3600000 ms
                    // before the start, the age is 3600000, which is in range, so the playlist is
                    // built and marked FRESH.
                    if (maxAgeMillisecs > 0) {
                        long ageMillisecs = timeStartMillisecs - loader.timestamp;
                        // A negative age means the loader's timestamp lies after the start time,
                        // and such a file counts as stale just like one older than the limit.
                        // Example: with a limit of 1000 and an age of 1500, the status becomes
                        // STALE and no playlist is built.
                        if (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                            // 文件没有陈旧.
                            //
                            // 返回一个新的播放列表
                            playlist = loader.buildPlaylist(this);
                            // 保存在状态
                            setStatus(PlaylistStatus.FRESH);
                            // 设置播放列表
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        // 文件陈旧.
                        else {
                            // A stale file yields a null playlist and AudioService is not told;
                            // onHandleIntent then sends PLAYLIST_NOT_LOADED with STALE as its
                            // status extra.
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    // NEVER EXPIRES
                    else {
                        // 返回一个新的播放列表
                        playlist = loader.buildPlaylist(this);
                        // This follows the same order as the age-checked branch: build, mark
                        // FRESH, then pass the playlist to AudioService; the static current
                        // playlist is set later by onHandleIntent, not here.
                        setStatus(PlaylistStatus.FRESH);
                        // 设置播放列表
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // 播放列表配置文件没有找到
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other I/O errors end up here as ERROR_LOADING.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * 保存播放列表.
     * <p/>
     * 结果通过状态和广播事件通知.
     */
    private void savePlaylist(final Playlist playlist, final String fullFilename) {
        // If not-p then bounce out
        if (playlist == null || null == fullFilename || "".equals(fullFilename)) {
            // 设置状态,并且告诉该活动错误.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus must run before it for
            // ERROR_SAVING to be the status that receivers see.
            broadcastError(fullFilename, null);
            return;
        }

        // 设置状态
        setStatus(PlaylistStatus.SAVING);

        // 写入器.
        loader = new Playlist.PlaylistLoader(playlist);

        // The save replaces the shared loader field with a writer that wraps the playlist, so a
        // cancel from onStartCommand would target this save; onDestroy skips the loader cancel
        // while the status is SAVING.
        if (loader != null) {
            try {
                // Attempt the save
                loader.save(this, fullFilename);
                // SAVED is committed before the broadcast, so receivers that call readStatus see
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                // 广播播放列表已经保存
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
                // LocalBroadcastManager delivers only inside this app's process; the filename
                // extra lets receivers match the save they asked for.
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // 设置状态,并且告诉该活动错误.
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Only IOException is caught here; the status and broadcast mirror the
                // bad-argument path above.
                broadcastError(fullFilename, null);
            }
        }
    }

    /* ----------------------------------------------------------------------
     * 状态
     ----------------------------------------------------------------------- */

    /**
     * 读取播放列表状态.
     *
     * @param context to use for accessing the Shared Preferences.
     * @return 播放列表状态
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when the preference was never written. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Scope
        {
            // This reads the same private preferences file that setStatus writes, which is how
            // static callers learn the service's state.
            final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (null != pref) {
                if (pref.contains(PREF_STATUS)) {
                    status = PlaylistStatus.valueOf(
                            pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
            }
        }

        // 返回状态
        return (status);
    }

    /**
     * Gets the Action String prefix.
     */
    public static String getActionPrefix() {
        // Yields "com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.", the prefix
        // shared by the ACTION_ constants. The EXTRA_ names lack the Audio356446 segment, so they
        // do not start with it.
        return PREFS_NAME + ".";
    }

    /**
     * 设置当前的播放列表.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The static field is shared by all service instances and the static getter, and it
        // persists for the life of the process, after the IntentService stops itself.
        currentPlaylist = playlist;
    }

    /**
     * 设置播放列表状态并保存在 SharedPreferences 中.
     */
    private void setStatus(final PlaylistStatus status) {
        // 本地状态
        this.status = status;
        // SCOPE: 持久化
        {
            // The field is set first for broadcastError, then persisted; commit() writes
            // synchronously, so when setStatus returns, readStatus on any thread sees the new
            // value.
            final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (null != pref) {
                final SharedPreferences.Editor ed = pref.edit();
                if (null != ed) {
                    // The enum name is stored so that readStatus can turn it back with valueOf.
                    ed.putString(PREF_STATUS, status.name());
                    ed.commit();
                } // ed ok?
            } // pref ok?
        }
    }

    /**
     * 广播错误.
     *
     * @param fullFilename 文件名，可以为null
     * @param playlistId   播放列表id，可以为null
     */
    private void broadcastError(final String fullFilename,
                                final String playlistId) {
        // The status extra is taken from the current field, so every caller sets the status before
        // calling this.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio356446_PlaylistManager.EXTRA_STATUS,
                status.name());
        // Send the filename
        if (fullFilename != null) {
            // Omitted when null, so receivers get null from getStringExtra for this key.
            broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
        }
        // 播放列表id
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);
        }
        // This is sent through broadcastManager, which onCreate sets up; every error path runs
        // after that.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * 获取当前的播放列表.
     */
    static Playlist getCurrentPlaylist() {
        // This returns the last playlist set by a successful load or expand, or null if neither
        // has happened in this process.
        return (currentPlaylist);
    }

    // ----------------------------------------------------------------------
    // State Queries
    // ----------------------------------------------------------------------

    static boolean isExpanding(final ContextWrapper context) {
        // These queries read the persisted status rather than the instance field, so they give the
        // same answer from any component and reflect the last value that setStatus committed.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // The status is read once so both comparisons test the same value.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // As above, one read serves both comparisons.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    // ----------------------------------------------------------------------
    // Android Intent Service 方法
    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // Every broadcast path uses broadcastManager, so it must be created here, before the first
        // intent is handled.
        super.onCreate();
        // 实例广播消息
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // 停止加载 if still loading
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is a writer, so the cancel is skipped and an
            // ongoing save is left alone; the expander is still cancelled below.
            if (null != loader &&
                    (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled by setting its cancelMode field, whereas the expander
                // below is cancelled with a method call.
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // 停止扩展
        if (null != expander &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Base teardown runs after the cancel requests have been issued to the in-flight workers.
        super.onDestroy();
    }

    /**
     * 本方法运行于后台线程中，每个<code>Intent</code>调用一次。
     *
     * @param intent 当前Intent要执行。
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            // The action chooses one of four branches; any other action falls through with no
            // status change or broadcast.
            final String action = intent.getAction();

            // 加载
            if (ACTION_LOAD.equals(action)) {
                // BUSY
                setStatus(PlaylistStatus.LOADING);
                // The filename is only checked for null or empty; it is then passed unchanged to
                // the loader.
                final String fullFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours

                // 防止不良意图.
                if (null == fullFilename || "".equals(fullFilename)) {
                    // 设置状态,并且告诉该活动错误.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename is null or empty here, and a null one is left out of the error
                    // broadcast.
                    broadcastError(fullFilename, null);
                }

                // 加载播放列表
                else {
                    // 尝试加载
                    final Playlist playlist =
                            loadPlaylist(
                                    fullFilename,
                                    maxAgeMillisecs);

                    // playlist cancelled?
                    if (true == cancelled

                            // 加载被取消.
                            || (null != loader
                            && loader.isCancelled())

                            // 扩展被取消.
                            || (null != expander
                            && expander.isCancelled())) {
                        // Any of three signals counts: the service-wide cancelled flag, a
                        // cancelled loader, or a cancelled expander left in the field by an
                        // earlier expand. Cancellation wins over a non-null playlist, which is
                        // then neither stored as current nor broadcast, although loadPlaylist may
                        // already have passed it to AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fullFilename, null);
                    }

                    // SUCCESS
                    else if (null != playlist) {

                        if (null != playlist) {
                            // 广播播放列表已经加载.
                            final Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced before the broadcast, so
                            // receivers that call getCurrentPlaylist get the newly loaded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
                            // The playlist id lets receivers tell which playlist arrived.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // FAIL: 没有可使用的播放列表.
                    else {
                        // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without an
                        // exception; receivers use it to tell these apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, fullFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // Expand
            // Expands Playlist.
            else if (ACTION_EXPAND.equals(action)) {
                // BUSY
                setStatus(PlaylistStatus.EXPANDING);

                // 我们一定拥有播放列表,不拥有得不到拓展.
                Playlist tmpPlaylist = currentPlaylist;

                // The static playlist is read once into a local, so a setCurrentPlaylist during
                // the expand does not change which playlist is expanded.
                if (null != tmpPlaylist) {
                    String playlistId =
                            tmpPlaylist.id;

                    // Each missing resource extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four ids
                    // have to be supplied.
                    final int files_id =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                    final int titles_id =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_id =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_id =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    // 文件名.
                    final String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set to true and a filename other than the empty
                    // string; a null filename passes this test and reaches savePlaylist, which
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpand =
                            !"".equals(playlistFilename)
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // The flag is set from onStartCommand; a cancel that arrived before this point
                    // stops the expand with CANCELLED_EXPANDING before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmpPlaylist.id);
                        return;
                    }

                    else if (null != tmpPlaylist) {
                        final Resources appResources = getResources();
                        if (null != appResources) {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it during addTracks and build; it is seeded
                            // with the current playlist's id and title.
                            expander = new
                                    Playlist.PlaylistExpander(
                                    tmpPlaylist.id,
                                    tmpPlaylist.title
                            );

                            if (null != expander) {
                                // 文件
                                final String[] arrayPlaylistFiles =
                                        appResources.getStringArray(
                                                files_id);

                                // 标题
                                final String[] arrayPlaylistTitles =
                                        appResources.getStringArray(
                                                titles_id);

                                // 描述
                                final String[] arrayPlaylistDescriptions =
                                        appResources.getStringArray(
                                                descriptions_id);

                                // 类型
                                final String[] arrayPlaylistTrackTypes =
                                        appResources.getStringArray(
                                                types_id);

                                // 把播放列表的数据传送进Expander
                                expander.properties =
                                        tmpPlaylist.properties;

                                // The properties, attributes, options and extras of the source
                                // playlist are handed to the expander before the tracks are added.
                                expander.attributes =
                                        tmpPlaylist.attributes;

                                expander.options =
                                        tmpPlaylist.options;

                                expander.extras =
                                        tmpPlaylist.extras;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; addTracks returns an object whose
                                // build() yields the expanded playlist.
                                newPlaylist = expander.addTracks
                                        (arrayPlaylistFiles,
                                                arrayPlaylistTitles,
                                                arrayPlaylistDescriptions,
                                                arrayPlaylistTrackTypes
                                        )
                                        .build();
                            } // expander null?
                        } // app resources null?
                    }

                    // 展开时被取消.
                    if (null != expander
                            && expander.isCancelled()) {
                        // The cancel check comes before the success check, so a cancel during
                        // building is reported even if build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPlaylist) {
                        // EXPANDED is committed before AudioService is notified and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        // 呼叫音频服务更新播放列表
                        AudioService.onPlaylistExpanded(tmpPlaylist);
                        if (null != newPlaylist) {
                            final Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // read the expanded one through getCurrentPlaylist.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // 我们还应该保存拓展播放列表.
                        if (saveAfterExpand) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // to SAVING and ends as SAVED or ERROR_SAVING, with its own broadcast.
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    }
                    // FAIL: 没有可使用的播放列表.
                    else {
                        // 设置状态,并且告诉该活动错误.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // newPlaylist is still null here when the app resources or the expander
                        // were null, or when build returned null.
                        broadcastError(null, playlistId);
                    }
                }
                // FAIL: 没有播放列表可以拓展.
                else {
                    // No playlist has been loaded or expanded yet, so there is neither a playlist
                    // id nor a filename to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // 保存
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                // 目标
                final String fullFilename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);
                // This saves the shared static playlist, which is the result of the latest
                // successful load or expand.
                savePlaylist(currentPlaylist, fullFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // 取消在 onStartCommand 中处理
            }
        }
    }

    /**
     * 处理取消请求，其他意图交给基类.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // here while onHandleIntent is still busy with an earlier intent, instead of waiting
        // behind it in the queue.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // The field is volatile, so the worker thread sees the flag at its next check.
            cancelled = true;

            // 取消加载
            if (null != loader) {
                // This uses the same cancel mode as onDestroy, but it is applied even while
                // saving.
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }

            // 取消展开
            if (null != expander) {
                expander.cancel();
            }

            // stopSelf() with no start id stops the service even with intents still queued, and
            // onDestroy then repeats the cancel requests.
            stopSelf();
        }

        // The cancel intent is still passed to the base class, which queues it; onHandleIntent
        // takes no action for ACTION_CANCEL.
        return (super.onStartCommand(intent, flags, startId));
    }

}
