/*
 * Receives the result of creating a session description for a call. On success it moves onto the
 * call client's executor, stores the description on the call's media session, and applies it as
 * the peer connection's local description, reporting that step to a SdpResultObserver built with
 * this object's isLocal flag. If the call has no media session by then, the description is
 * dropped.
 */
package unnamed;

import com.milatro.call.CallMediaSession;
import com.milatro.call.SdpResultObserver;
import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver
	implements SdpObserver {

	public boolean isLocal;
	public MilatroCall call;
	
     public LocalSdpObserver(boolean isLocal, MilatroCall call) {
        this.isLocal = isLocal;
        this.call = call;
     }
     
    public final void onCreateSuccess(final SessionDescription sdp) {
    	
            call.client.executor.execute(new Runnable() {
                public final void run() {
                    
                    CallMediaSession rtcSession = call.rtcSession;
                    if(rtcSession != null) {
                        rtcSession.localDescription = sdp;
                        rtcSession.peerConnection.setLocalDescription(
                            new SdpResultObserver(true, isLocal, call), sdp);
                    }
                }
            });
    }
    
    public final void onCreateFailure(String s0) {
       
    }
    
    public final void onSetSuccess() {
    	
    }
    
    public final void onSetFailure(String s0) {
    	
    }
   
}
