package tv.belsario.sync.channel.extensions;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class SendDelayExtension extends BaseChannelExtension {

    private static final String LOG_TAG = "SendDelayExtension";

    private static final int MIN_SEND_INTERVAL = 300;

    private Date mLastSendTime;

    public SendDelayExtension(BaseChannel channel) {
        super(channel);
    }
    
    @Override
    protected void extent() {
        Calendar minDate = Calendar.getInstance();
        // Any early date works. It only has to make the first send pass the interval check.
        minDate.set(1970, 1, 1);
        mLastSendTime = minDate.getTime();        
    }

    @Override
    public void send(final SyncMessage message, final ICommandCallback<Boolean> commandCallback) {

        if (beforeSend(message)) {
            Date now = new Date();
            long now_ms = now.getTime();
            long last_sent_ms = mLastSendTime.getTime();

            // Strict check: a gap of exactly 300 ms is still delayed.
            if (now_ms - last_sent_ms > MIN_SEND_INTERVAL) {
                mExtendedChannel.send(message, commandCallback);
                mLastSendTime = new Date();
            } else {
                Logger.w(BASE_TAG, String.format("%s: Delaying message send %s", StringUtils.subString(LOG_TAG, 32), message));
                // Fires MIN_SEND_INTERVAL after now or after the last (possibly still pending) send,
                // whichever is later.
                long fire_ms = Math.max(now_ms, last_sent_ms) + MIN_SEND_INTERVAL;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mExtendedChannel.send(message, commandCallback);
                        timer.cancel();
                    }
                }, fire_ms - now_ms);
                // Moves the last send time to when the delayed send fires. Example: send at 0 goes
                // out at once; send at 100 fires at 400; send at 200 fires at 700; send at 800 is
                // only 100 after 700, so it is delayed too.
                mLastSendTime.setTime(fire_ms);
            }
        }
        // else - do not call success if before send returns false
    }

}
