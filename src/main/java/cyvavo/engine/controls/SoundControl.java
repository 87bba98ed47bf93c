/*
 * Wraps one static sound driver shared by every SoundControl, chosen among Java Sound, PortAudio
 * and ASIO by soundDriverType. Each instance forwards play, stop, status, onset and offset to that
 * same driver. The constructor calls setDriver, so the driver exists before setSoundEval loads the
 * evaluated path; soundOrig keeps the raw path for error messages. setEndPageOnFinish can register
 * a listener that stores the finish time in Events.soundEventReceived. cleanup clears the driver
 * and waits a bounded time for playback to stop.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.Timing;
import cyvavo.engine.controls.soundDevice.IOnSoundFinishedListener;
import cyvavo.engine.controls.soundDevice.ISound;
import cyvavo.engine.controls.soundDevice.Sound_Asio;
import cyvavo.engine.controls.soundDevice.Sound_JavaSound;
import cyvavo.engine.controls.soundDevice.Sound_PortAudio;
import cyvavo.engine.graphics.openglnanovg.GraphicsNanoVG;

import org.lwjgl.system.Platform;

public class SoundControl extends BaseControl {

  String path;
  String sound;
  String soundOrig;
  boolean endPage = false;

  /**
   * setDriver creates a driver only while none exists; setSoundDriver with another type clears
   * the existing driver, so the new type's driver replaces it.
   */
  private static ISound.SoundDriver soundDriverType = ISound.SoundDriver.JAVA_SOUND;
  /**
   * Shared by all instances, so a sound loaded or a listener registered through one control acts
   * on the same driver the others use.
   */
  public static ISound soundDriver = null;
  boolean allowMultiPlay = false;

  public static ISound.SoundDriver getSoundDriver() {
    return soundDriverType;
  }

  /**
   * Example: with a Java Sound driver present, switching to PORTAUDIO clears and drops it, and
   * setDriver then builds a Sound_PortAudio; passing the current type keeps the existing driver.
   */
  public static void setSoundDriver(ISound.SoundDriver soundDriverType) throws Exception {
    if (soundDriver != null && soundDriverType != SoundControl.soundDriverType) {
      soundDriver.clear();
      soundDriver = null;
    }
    SoundControl.soundDriverType = soundDriverType;
    setDriver();
  }

  public SoundControl(String name) throws Exception {
    super(ControlType.SOUND, name);
    setDriver();
  }

  /**
   * The raw path is stored before loading so a load error can report it next to the evaluated
   * value.
   */
  public SoundControl(String name, String path) throws Exception {
    this(name);
    setSound(path);
    setSoundEval(path);
  }

  public String getSoundEval() {
    return sound;
  }

  public void setSoundEval(String value) throws Exception {
    try {
      // Assigned before the driver call so the error message shows the evaluated value even when
      // loading fails.
      sound = value;
      soundDriver.setSound(sound);
    } catch (Exception ex) {
      throw new Exception("Can`t load sound: " + soundOrig + "\nEvaluated to: " + sound + "\n"
              + ex.getMessage());
    }
  }

  public String getOrigSound() {
    return soundOrig;
  }

  public String getSound() {
    return sound;
  }

  public void setSound(String path) {
    soundOrig = path;
  }

  /**
   * Only macOS, Windows and Linux get an allow-list; on any other platform the host API is passed
   * on unchecked.
   */
  public static void setHostApi(HostApi hostApi) throws Exception {
    if (soundDriver == null) {
      throw new Exception("SoundControl.setHostApi: sound driver not initialized.");
    }
    if (Platform.get() == Platform.MACOSX) {
      if (hostApi != HostApi.COREAUDIO) {
        throw new Exception("Can't use " + hostApi.name() + " for Mac.");
      }
    } else if (Platform.get() == Platform.WINDOWS) {
      if (hostApi != HostApi.WASAPI && hostApi != HostApi.ASIO && hostApi != HostApi.DIRECTX &&
              hostApi != HostApi.MME && hostApi != HostApi.WDMKS) {
        throw new Exception("Can't use " + hostApi.name() + " for Windows.");
      }
    } else if (Platform.get() == Platform.LINUX) {
      if (hostApi != HostApi.JACK && hostApi != HostApi.ALSA) {
        throw new Exception("Can't use " + hostApi.name() + " for Linux.");
      }
    }

    soundDriver.setHostApi(hostApi);
  }

  public static void setDeviceIndex(int deviceIndex) throws Exception {
    if (soundDriver == null) {
      throw new Exception("SoundControl.setDeviceIndex: sound driver not initialized.");
    }
    // Checks the configured type, not the class of the driver object.
    if (soundDriverType != ISound.SoundDriver.PORTAUDIO) {
      throw new Exception("SoundControl.setDeviceIndex: setDeviceIndex can only be used with PortAudio.");
    }

    soundDriver.setDeviceIndex(deviceIndex);
  }

  public static void setDriver() throws Exception {
    switch (soundDriverType) {
      case JAVA_SOUND:
        if (soundDriver == null)
          soundDriver = new Sound_JavaSound();
        break;
      case PORTAUDIO:
        if (soundDriver == null)
          soundDriver = new Sound_PortAudio();
        break;
      case ASIO:
        // The platform check comes before the null check, so ASIO fails on Mac or Linux even when
        // a driver already exists.
        if (Platform.get() == Platform.MACOSX || Platform.get() == Platform.LINUX)
          throw new Exception("Can't use ASIO on Mac or Linux.");
        if (soundDriver == null)
          soundDriver = new Sound_Asio();
        break;
    }
  }

  public void setAllowMultiPlay(boolean value) {
    allowMultiPlay = value;
    soundDriver.setAllowMultiPlay(value);
  }

  public long getOnset() {
    return soundDriver.getOnset();
  }

  public long getOffset() {
    return soundDriver.getOffset();
  }

  public void play() throws Exception {
    soundDriver.play();
  }

  public void stop() throws Exception {
    soundDriver.stop();
  }

  /**
   * Has a side effect: when the graphics layer reports an exit request it stops playback before
   * reading the status.
   */
  public Status getStatus() throws Exception {
    if (GraphicsNanoVG.statCheckForExit())
      stop();
    return soundDriver.getStatus();
  }

  /**
   * Passing false only clears the flag; a listener registered earlier stays with the driver.
   */
  public void setEndPageOnFinish(boolean endPage) {
    if (endPage) {
      // Set callback function for when sound finishes.
      soundDriver.registerOnSoundFinishedListener(new OnSoundFinishedListener());
    }
    this.endPage = endPage;
  }

  public boolean getEndPageOnFinish() {
    return endPage;
  }

  public void registerOnSoundFinishedListener(IOnSoundFinishedListener onSoundFinishedListener) {
    soundDriver.registerOnSoundFinishedListener(onSoundFinishedListener);
  }

  class OnSoundFinishedListener implements IOnSoundFinishedListener {
    @Override
    public void onSoundFinished(long timeStamp) {
      // Records the driver's finish time in a static field on Events.
      Events.soundEventReceived = timeStamp;
    }
  }

  @Override
  public void cleanup() throws Exception {
    soundDriver.clear();
    long curTime = Timing.getTimeStamp();
    while (getStatus() == Status.PLAYING &&
            Timing.getTimeStamp() < curTime + 2000) ;
    if (getStatus() == Status.PLAYING) {
      throw new Exception("SoundControl: " + name + "\n" +
              "Timeout stopping sound.");
    }
    soundDriver.setStatus(Status.IDLE);
    soundDriver.unregisterOnSoundFinishedListener();
  }

  public void unload() {
    soundDriver.unload();
  }

  /**
   * Each state carries a fixed integer code from 0 to 4, returned by getValue.
   */
  public enum Status {
    IDLE(0),
    LOADED(1),
    PLAYING(2),
    STOPPED(3),
    ERROR(4);

    private final int value;

    Status(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public enum HostApi {
    WASAPI,      // Windows
    COREAUDIO,   // Mac
    ASIO,        // Windows
    ALSA,        // Linux
    JACK,        // Linux
    DIRECTX,     // Windows
    /**
     * None of the platform checks in setHostApi accept this entry or the next one.
     */
    OSS,
    SOUNDMANAGER,
    MME,         // Windows
    WDMKS        // Windows
  }


}
