package hd.hdmedia;

import android.util.Log;

/**
 * Tells the library's caller about a room's status, such as a user's first video frame being
 * drawn, through the listener that the caller sets. With no listener it only logs.
 */
class HDRoomStatusHelper
{
    private static final HDRoomStatusHelper _instance = new HDRoomStatusHelper();
    private volatile HDRoomStatusListener _listener;

    public interface HDRoomStatusListener
    {
        void onFirstFrameDrawn(String userId);
    }

    public static HDRoomStatusHelper getInstance()
    {
        return _instance;
    }

    public void setListener(HDRoomStatusListener listener)
    {
        _listener = listener;
    }

    public void drawFirstFrame(String userId)
    {
        Log.d("wz-roomstatus", "first frame drawn for user " + userId);
        // Read once into a local, so a setListener(null) between the check and the call can't
        // cause a NullPointerException.
        HDRoomStatusListener listener = _listener;
        if(listener != null)
            listener.onFirstFrameDrawn(userId);
    }
}
