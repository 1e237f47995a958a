/*
 * Polls Inspection records still under review until their status changes, and notifies each
 * registered OnUpdateListener. mReloadList is kept sorted with the oldest mDate first, and only
 * its head is scheduled: a Handler post waits until the head is EXPIRE_TIME old, then
 * Inspection.get reloads it. A result still inspecting is reinserted with its fresh date; any
 * other result is reported to listeners and dropped. A non-null mHandler means a delayed reload is
 * pending, while null means none is pending or a reload is in flight. List changes synchronize on
 * mReloadList.
 */
package jp.talveren.android.sdk.api.resource;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.talveren.android.sdk.api.OnResponseListener;

/**
 * Inspectionインスタンス管理クラス
 * 
 */
public class InspectionStateWatcher {
    private static InspectionStateWatcher mInstance = null;

    // default: 3H
    private static final long EXPIRE_TIME = 3L * 60 * 60 * 1000;

    /**
     * Ordered by getDate ascending; index 0 is the next record to reload.
     */
    protected List<Inspection> mReloadList = new ArrayList<Inspection>();
    protected List<OnUpdateListener> mListeners = new ArrayList<OnUpdateListener>();

    /**
     * Non-null only while a delayed post of mRunnable is pending.
     */
    private Handler mHandler = null;
    private Runnable mRunnable = null;

    private InspectionStateWatcher() {
    }

    /**
     * アイテムの更新を受け取るリスナー。
     * 
     */
    public interface OnUpdateListener {
        /**
         * Callback for updated item.<br>
         * 
         * @param inspection インスペクションのインスタンス
         */
        void onUpdate(Inspection inspection);
    }

    public static InspectionStateWatcher getInstance() {
        if (mInstance == null) {
            mInstance = new InspectionStateWatcher();
        }
        return mInstance;
    }

    /**
     * リロードするインスタンスを追加する
     * 
     * @param inspection リロードするInspectionの情報が入ったインスタンス
     * @return 監視対象に追加されたかどうか
     */
    public boolean add(Inspection inspection) {
        boolean added = false;
        // Only records still inspecting are accepted, and a textId already in the list makes this
        // return false.
        if ((inspection != null) && (inspection.getStatus() == Inspection.STATUS_INSPECTING)) {
            synchronized (mReloadList) {
                if (!contains(inspection)) {
                    insertIntoReloadQueue(inspection);
                    // Cancels any pending post and reschedules from the new head.
                    startWatching();
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * リロードするインスタンスを取り除く
     * 
     * @param inspection 取り除くInspectionの情報が入ったインスタンス
     */
    public void remove(Inspection inspection) {
        if (inspection != null) {
            synchronized (mReloadList) {
                if (mReloadList.size() == 0) {
                    return;
                }

                // If the head is being removed, its pending post is cancelled first.
                if (mReloadList.get(0).getTextId().equals(inspection.getTextId())) {
                    suspend();
                }

                mReloadList.remove(get(inspection));
            }

            // Schedules the new head if no post is pending.
            resume();
        }
    }

    /**
     * 監視動作を中断する
     */
    public void suspend() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    /**
     * 監視動作を再開する
     */
    public void resume() {
        if (mHandler == null) {
            startWatching();
        }
    }

    /**
     * 状態更新の際に通知を送るリスナーを設定する。
     * 
     * @param listener 通知を受け取るリスナー
     */
    public void addOnUpdateListener(OnUpdateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * 状態更新の際に通知を送るリスナーを解除する。
     * 
     * @param listener 通知を受け取るリスナー
     */
    public void removeOnUpdateListener(OnUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 受け取ったtextIdを持つObjectを探索する。
     * 
     * @return 対応するtextIdを持ったインスタンス
     */
    private Inspection get(Inspection inspection) {
        // Matches by textId, not by identity, so a reloaded copy finds its older entry.
        for (Inspection node : mReloadList) {
            if (node.getTextId().equals(inspection.getTextId())) {
                return node;
            }
        }

        return null;
    }

    /**
     * 受け取ったtextIdを持つObjectが存在しているかチェックする。
     * 
     * @param inspection textIdを持つインスタンス
     * @return 存在している場合はtrue
     */
    private boolean contains(Inspection inspection) {
        return get(inspection) != null;
    }

    private int insertIntoReloadQueue(Inspection inspection) {
        final int size = mReloadList.size();
        int index = 0;

        if (0 < size) {
            if (mHandler == null) {
                // The head may be reloading right now, so keep it in front
                if (inspection.getDate().before(mReloadList.get(0).getDate())) {
                    // Puts an older record behind the head instead of in front of it.
                    index = 1;
                }
            }

            // Example: dates [10, 20, 30] and a new date 25 stop at index 2, giving [10, 20, 25,
            // 30]; an equal date goes after the existing one.
            while ((index < size) && !(inspection.getDate()).before(mReloadList.get(index).getDate())) {
                index++;
            }
        }

        mReloadList.add(index, inspection);
        return index;
    }

    private static long getMilliSecIntervalSinceNow(Date date) {
        Date now = new Date();
        return now.getTime() - date.getTime();
    }

    private static boolean isExpired(Inspection inspection) {
        // Strictly older than three hours.
        return EXPIRE_TIME < getMilliSecIntervalSinceNow(inspection.getDate());
    }

    private void reload(final Inspection inspection) {
        if (inspection != null) {
            Inspection.get(inspection.getTextId(), new OnResponseListener<Inspection>() {
                @Override
                public void onSuccess(Inspection response) {
                    synchronized (mReloadList) {
                        // remove returns false when the entry was dropped in the meantime; then
                        // the response is neither reported nor requeued.
                        if (mReloadList.remove(get(response))) {
                            if (response.getStatus() != Inspection.STATUS_INSPECTING) {
                                for (OnUpdateListener l : mListeners)
                                    l.onUpdate(response);
                            } else {
                                // The response carries a new mDate, so its next reload comes about
                                // three hours later.
                                insertIntoReloadQueue(response);
                            }
                        }

                        // Always moves on to the next head, whatever happened to this one.
                        startWatching();
                    }
                }

                @Override
                public void onFailure(String response) {
                    synchronized (mReloadList) {
                        // remove cached instance
                        mReloadList.remove(get(inspection));
                        startWatching();
                    }
                }
            });
        }
    }

    private void startWatching() {
        if (mReloadList.size() != 0) {
            // 今までに使用しているHandlerの削除
            suspend();
            final Inspection inspection = mReloadList.get(0);
            if (isExpired(inspection)) {
                // Reloads immediately; mHandler is null here because suspend just cleared it.
                reload(inspection);
            } else {
                // 3時間に満たないオブジェクトがある場合は、その時間までに取得する
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before reloading so insertions keep the head in front and resume
                        // can start a new post.
                        mHandler = null;
                        reload(inspection);
                    }
                };

                // Example: a record parsed one hour ago waits 7,200,000 ms.
                long delay = EXPIRE_TIME - getMilliSecIntervalSinceNow(inspection.getDate());
                if (delay < 0) {
                    delay = 0;
                }

                // The no-argument Handler binds to the calling thread's Looper, so the thread
                // calling this must have one.
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, delay);
            }
        }
    }
}
