/*
 * Plays a WAV stimulus through a PortAudio blocking output stream. setSound reads the file into an
 * interleaved float array, initializes PortAudio on first use, picks an output device and opens a
 * stream for it. play then starts a high-priority thread that writes the samples in buffer-sized
 * chunks, records onset and offset time stamps and notifies the listener. stop and clear reach
 * that thread only through volatile flags, and clear closes the stream itself when nothing is
 * playing. Static helpers list host APIs and devices.
 */
package cyvavo.engine.controls.soundDevice;

import com.portaudio.BlockingStream;
import com.portaudio.DeviceInfo;
import com.portaudio.HostApiInfo;
import com.portaudio.PortAudio;
import com.portaudio.StreamParameters;

import cyvavo.engine.Timing;
import cyvavo.engine.controls.SoundControl;
import cyvavo.engine.io.WavReader;
import cyvavo.engine.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.lwjgl.system.Platform;

public class Sound_PortAudio implements ISound{
	/**
	 * Drives play(): STOPPED blocks a replay unless multi-play is on, and PLAYING makes stop() and
	 * clear() signal the thread instead of touching the stream.
	 */
	SoundControl.Status status=SoundControl.Status.IDLE;
	String path;
	BlockingStream stream;
	float[] floatAr;
	int framesPerBuffer;
	/**
	 * Set by clear() during playback so the play thread closes the stream even when multi-play
	 * would keep it open.
	 */
	volatile boolean quit = false;
	int numOfFrames;
	/**
	 * Used as a left shift to turn frame counts into float counts: mono gives shift 0, stereo
	 * gives shift 1, so 256 frames become 512 floats.
	 */
	int numOfChannelsShift;
	boolean loaded =false;
	/**
	 * -1 selects the default output device of the host API held in hostApiType.
	 */
	int deviceIndex = -1;
	IOnSoundFinishedListener onSoundFinishedListener;
	int hostApiType;
	String hostApiStr;
	boolean allowMultiPlay = false;
	/**
	 * Both stay -1 until a playback reaches that point.
	 */
	long onset = -1;
	long offset = -1;
	Thread playThread = null;
	volatile boolean stopThread = false;
	
	public SoundControl.Status getStatus() {
		return status;
	}
	
	public void setStatus(SoundControl.Status status) {
		this.status = status;
	}
	
	public Sound_PortAudio(){
		// default PortAudio host API type id per platform
        switch(Platform.get()){
			case LINUX:
	            hostApiType = 8;
				break;
			case MACOSX:
	            hostApiType = 5;
				break;
			case WINDOWS:
		        hostApiType = 13;
				break;
			default:
		        hostApiType = 2;
        }
	}
	
	@Override
	public void registerOnSoundFinishedListener(IOnSoundFinishedListener onSoundFinishedListener){
		this.onSoundFinishedListener = onSoundFinishedListener;
	}
	
	@Override
	public void unregisterOnSoundFinishedListener(){
		if(onSoundFinishedListener != null)
			onSoundFinishedListener = null;
	}

	@Override
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	
	@Override
	public void setSound(String path) throws Exception {
		try {
			// Paths are resolved under the stimuli folder.
			this.path = "stimuli/"+path;
			WavReader wavReader = new WavReader();
			floatAr = wavReader.readFromFile(this.path);
	        
			// Initializes PortAudio once per object, however often setSound is called.
			if(!loaded){
				PortAudio.initialize();
				loaded =true;
			}
	        
			int deviceId = PortAudio.getDefaultOutputDevice();
			if(deviceIndex == -1)
			{
		        int hostApiIdx = PortAudio.hostApiTypeIdToHostApiIndex(hostApiType);
		        // A negative index means this host API is not available on the system.
		        if(hostApiIdx < 0)
		        	throw new Exception("Sound_PortAudio: can't initialize hostApi -> " + hostApiStr);
		        
				deviceId = PortAudio.getHostApiInfo(hostApiIdx).defaultOutputDevice;
			}
			else
			{
				deviceId = deviceIndex;
			}
			DeviceInfo deviceInfo = PortAudio.getDeviceInfo(deviceId);
			
            StreamParameters streamParams = new StreamParameters();
            // Channel count and sample rate come from the file, so the stream matches the layout
            // of floatAr.
            streamParams.channelCount = wavReader.getChannelCount();
            streamParams.device = deviceId;
            streamParams.suggestedLatency = deviceInfo.defaultLowOutputLatency; 
		        
			// Reset on every setSound, so setBufferSize only takes effect when called after
			// setSound.
			framesPerBuffer = 256;
			int streamFlags = 0; 
			numOfFrames = (int) wavReader.getFrameLength();
			numOfChannelsShift = wavReader.getChannelCount()-1;
	        // Null input parameters open an output-only stream.
	        stream = PortAudio.openStream(
	        		null, 
	        		streamParams,
	        		(int)wavReader.getSampleRate(), 
	        		framesPerBuffer,
	        		streamFlags);
		} catch (Exception e) {
			throw new Exception("Sound_PortAudio.setSound: Can't create/initalize sound."
					+ "\n" + this.path + "\n"+ e.getMessage());
		}
	}
	
	@Override
	public void setBufferSize(int bufferSize){
        this.framesPerBuffer = bufferSize;
	}
	
    /**
     * Like getDeviceInfo, this queries PortAudio, so PortAudio must be initialized first, for
     * example through initialize().
     */
    public static List<HostApiInfo> getHostApis() {
        List<HostApiInfo> list = new ArrayList<HostApiInfo>();

        int numHostApis = PortAudio.getHostApiCount();
        for (int i=0; i<numHostApis; i++) {
            HostApiInfo hai = PortAudio.getHostApiInfo(i);
            list.add(hai);
        }

        return list;
    }
    
    public static List<DeviceInfo> getDeviceInfo() {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();

        int numDevices = PortAudio.getDeviceCount();
        for (int i=0; i<numDevices; i++) {
            DeviceInfo hai = PortAudio.getDeviceInfo(i);
            list.add(hai);
        }

        return list;
    }
    
    public static void initialize(){
    	    	
    	PortAudio.initialize();
    }
    
    public static void terminate(){    	
    	PortAudio.terminate();
    }
    
    /**
     * Maps each global device index to "hostApiName:deviceName", sorted by index, so a key can be
     * passed to setDeviceIndex.
     */
    public static TreeMap<Integer, String> getExtendedInfo(){
    	TreeMap<Integer, String> list = new TreeMap<Integer, String>();

        int numHostApis = 15; // host API type ids 0 to 14
        for (int i=0; i< numHostApis; i++) {
        	int hostApiIdx = PortAudio.hostApiTypeIdToHostApiIndex(i);
        	if(hostApiIdx >= 0)
        	{
	            HostApiInfo hai = PortAudio.getHostApiInfo(hostApiIdx);
	            
	            for (int j=0; j < hai.deviceCount; j++){
	            	// Converts the device's position within its host API to the global index that
	            	// getDeviceInfo and openStream use.
	            	int deviceIdx = PortAudio.hostApiDeviceIndexToDeviceIndex(hostApiIdx, j);
	            	DeviceInfo di = PortAudio.getDeviceInfo(deviceIdx);
	            	
	            	list.put(deviceIdx, hai.name + ":" + di.name);
	            }
        	}
        }

        return list;
    }

	@Override
	public void setHostApi(SoundControl.HostApi hostApi) {
		// hostApiStr is used only in the error message of setSound.
		hostApiStr = hostApi.toString();
		// maps to PortAudio host API type ids
		switch(hostApi){
			case ALSA: hostApiType = 8; break;
			case ASIO: hostApiType = 3; break;
			case COREAUDIO: hostApiType = 5; break;
			case DIRECTX: hostApiType = 1; break;
			case JACK: hostApiType = 12; break;
			case MME: hostApiType = 2; break;
			case OSS: hostApiType = 7; break; 
			case SOUNDMANAGER: hostApiType = 4; break;
			case WASAPI: hostApiType = 13; break; 
			case WDMKS: hostApiType = 11; break;
			// Any other value leaves the previously chosen type in place.
			default:	  
		}
	}

	@Override
	public void setAllowMultiPlay(boolean allowMultiPlay) {
		this.allowMultiPlay = allowMultiPlay;
	}
	
	@Override
	public long getOnset() {
		return onset;
	}
	
	@Override
	public long getOffset() {
		return offset;
	}
    
	class PlayThread extends Thread {
		@Override
		public void run(){
			try {
        		stream.start();
        		int offsetX = 0;
        		int numOfframesLeft = numOfFrames;
        		onset = Timing.getTimeStamp();
				
        		status = SoundControl.Status.PLAYING;
				// stopThread is checked once per chunk, so a stop takes effect after at most one
				// more buffer.
				while(numOfframesLeft > 0 && stopThread == false)	{
					// The last chunk is shortened: 1000 frames at 256 per buffer are written as
					// 256, 256, 256 and 232.
					int thisFrameCount = framesPerBuffer;
					if(numOfframesLeft < framesPerBuffer)
						thisFrameCount = numOfframesLeft;
					
					// write blocks until the device accepts the chunk, which paces this loop to
					// the playback rate.
					stream.write(
							Arrays.copyOfRange(floatAr, offsetX, offsetX + (thisFrameCount << numOfChannelsShift)), 
							thisFrameCount
							);
					numOfframesLeft = numOfframesLeft - thisFrameCount;
					offsetX = offsetX + (thisFrameCount << numOfChannelsShift);
				} 
        		
				offset = Timing.getTimeStamp();

				stream.stop();
	        	// With multi-play the stream stays open so play() can start it again, unless clear()
	        	// asked to quit; otherwise it is closed and cannot be replayed.
	        	if(quit || !allowMultiPlay)
	        		stream.close();
	        	
	        	// The listener runs on the play thread, after the stream has been stopped.
	        	if(onSoundFinishedListener != null)
	        		onSoundFinishedListener.onSoundFinished(offset);
	
				status = SoundControl.Status.STOPPED;			
			} catch (Exception e) {
				status = SoundControl.Status.ERROR;
				// getName() is the name of this PlayThread object.
				JOptionPane.showMessageDialog(null, "Sound: " + getName() + "\n" + Tools.getError(e), "Error", JOptionPane.PLAIN_MESSAGE);
			}
			finally {
		    	// The stream is only still active here if the loop was left by an exception.
		    	if(stream != null && stream.isActive())
		    	{
		    		if(quit || !allowMultiPlay)
		    		{
		    			stream.stop();
		    			stream.close();
		    		}
		    	}
			}
		}
	}
	
	@Override
	public void play() throws Exception {
		quit = false;
		// Only one playback per object may run at a time.
		if(playThread != null && playThread.isAlive())
			throw new Exception("Sound.play: Sound already playing.");
		// Without multi-play the stream was closed after the first playback, so a finished sound
		// returns silently.
		if(!allowMultiPlay && status == SoundControl.Status.STOPPED)
			return;
		if(path == null || path.length() == 0)
			throw new Exception("Sound.play: Path not set.");
		
		stopThread = false;
		// PLAYING from here on, so a stop() or clear() before the thread runs is not lost.
		status = SoundControl.Status.PLAYING;
		// PlayThread is used only as the Runnable of a new thread here.
		playThread = new Thread(new PlayThread());
		playThread.setPriority(Thread.MAX_PRIORITY);
		playThread.start();
	}

	@Override
	public void stop() throws Exception {
		// Outside PLAYING there is no loop to stop, so the call does nothing.
		if(status == SoundControl.Status.PLAYING)
			stopThread = true;
	}

	@Override
	public void clear() {
		// While playing, the thread owns the stream, so clear() only asks it to stop and close.
		if (status == SoundControl.Status.PLAYING){
			quit = true;
    		stopThread = true;
		}
		else if(stream != null) {
	    	if(stream.isActive())
	    		stream.stop();
	    	stream.close();				
		}
	}
	
	@Override
	public void unload() {
    	// Terminates PortAudio for the whole process, not just this sound.
    	if(loaded)
    		PortAudio.terminate();
	}

}
