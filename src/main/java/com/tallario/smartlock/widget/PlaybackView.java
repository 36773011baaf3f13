package com.tallario.smartlock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SD 卡回放时间轴：中间红线是当前时间，拖动刻度尺选时间，录像片段画成色块。数值单位为微秒
 * <p>
 * The ruler shows two hours across its width, with a tick every 10 minutes and a label every
 * hour. Pressing reports onTouchDown, dragging and setValue report onValueChanged, and lifting
 * reports onVideoStart when the centre is inside a clip, else onNoneVideo.
 */
public class PlaybackView extends View {

    private static final long MINUTE = 60L * 1000 * 1000;
    private static final long SPAN = 120 * MINUTE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final float density;
    private List<PlaybackVo> videos = new ArrayList<>();
    private PlaybackViewListener listener;
    private long value;
    private float lastX;

    public PlaybackView(Context context) {
        this(context, null);
    }

    public PlaybackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public void setOnPlaybackViewListener(PlaybackViewListener listener) {
        this.listener = listener;
    }

    /** Puts the given time (µs) under the centre line. */
    public void setValue(long micros) {
        value = micros;
        invalidate();
        if (listener != null) {
            listener.onValueChanged(format(value), value);
        }
    }

    public long getValueInMicros() {
        return value;
    }

    /** The clips to draw; the list is copied. */
    public void setVideos(List<PlaybackVo> videos) {
        this.videos = videos == null ? new ArrayList<PlaybackVo>() : new ArrayList<>(videos);
        invalidate();
    }

    private String format(long micros) {
        return timeFormat.format(new Date(micros / 1000));
    }

    private float microsPerPixel() {
        return SPAN / (float) Math.max(1, getWidth());
    }

    private float xOf(long micros) {
        return getWidth() / 2f + (micros - value) / microsPerPixel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        long first = value - SPAN / 2;
        long last = value + SPAN / 2;
        // Clips: a band across the middle; clips with a non-zero flag in orange.
        for (PlaybackVo vo : videos) {
            if (vo.endTime < first || vo.startTime > last) {
                continue;
            }
            paint.setColor(vo.flag != 0 ? 0xFFFF9800 : 0xFF01CAC3);
            canvas.drawRect(Math.max(0, xOf(vo.startTime)), h * 0.3f, Math.min(w, xOf(vo.endTime)), h * 0.7f, paint);
        }
        // Ticks on whole local 10-minute marks.
        paint.setColor(0xFF999999);
        paint.setStrokeWidth(density);
        long offset = TimeZone.getDefault().getOffset(value / 1000) * 1000L;
        long tick = ((first + offset) / (10 * MINUTE) + 1) * 10 * MINUTE - offset;
        for (; tick <= last; tick += 10 * MINUTE) {
            float x = xOf(tick);
            boolean hour = (tick + offset) % (60 * MINUTE) == 0;
            canvas.drawLine(x, h, x, h - (hour ? h / 4f : h / 8f), paint);
            if (hour) {
                String label = hourFormat.format(new Date(tick / 1000));
                canvas.drawText(label, x - paint.measureText(label) / 2, -paint.ascent() + density * 2, paint);
            }
        }
        // The centre line marks the current value.
        paint.setColor(0xFFFF3B30);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(w / 2f, 0, w / 2f, h, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onTouchDown(format(value), value);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging right moves the ruler right, so the centre goes back in time.
                setValue(value - (long) ((event.getX() - lastX) * microsPerPixel()));
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    boolean inVideo = false;
                    for (PlaybackVo vo : videos) {
                        inVideo |= vo.startTime <= value && value <= vo.endTime;
                    }
                    if (inVideo) {
                        listener.onVideoStart(format(value), value);
                    } else {
                        listener.onNoneVideo(format(value), value);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface PlaybackViewListener {
        /** The time under the centre line changed (by a drag or setValue). */
        void onValueChanged(String time, long micros);

        /** A drag ended inside a clip. */
        void onVideoStart(String time, long micros);

        void onTouchDown(String time, long micros);

        /** A drag ended outside every clip. */
        void onNoneVideo(String time, long micros);
    }

    /**
     * One recorded clip on the SD card: start and end in µs, its size and its record flag.
     */
    public static class PlaybackVo {
        private final long startTime;
        private final long endTime;
        private final long size;
        private final byte flag;

        public PlaybackVo(long startTime, long endTime, long size, byte flag) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.size = size;
            this.flag = flag;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getSize() {
            return size;
        }

        public TimeAlgorithm getStartTA() {
            return new TimeAlgorithm(startTime);
        }

        public TimeAlgorithm getEndTA() {
            return new TimeAlgorithm(endTime);
        }
    }

    /**
     * Day arithmetic on a time in µs, in the phone's time zone.
     */
    public static class TimeAlgorithm {
        private final Calendar calendar = Calendar.getInstance();

        public TimeAlgorithm(long micros) {
            calendar.setTimeInMillis(micros / 1000);
        }

        /**
         * The last moment of this time's day (23:59:59.999), on the same µs scale as the value
         * given to the constructor.
         */
        public long getCurrentMaxTimeInMillis() {
            Calendar end = (Calendar) calendar.clone();
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
            return end.getTimeInMillis() * 1000 + 999;
        }

        public static boolean isSameDay(TimeAlgorithm a, TimeAlgorithm b) {
            return a.calendar.get(Calendar.YEAR) == b.calendar.get(Calendar.YEAR)
                    && a.calendar.get(Calendar.DAY_OF_YEAR) == b.calendar.get(Calendar.DAY_OF_YEAR);
        }
    }
}
