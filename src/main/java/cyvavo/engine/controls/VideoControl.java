/*
 * Plays a movie file from the stimuli folder as a textured quad drawn with fixed-function OpenGL
 * calls. setVideo keeps the raw path, and setVideoEval takes the evaluated path, checks that the
 * file exists and opens the MoviePlayer that render and cleanup then rely on. Status is only a
 * flag set by play and stop. render advances the player on each call; once syncTexture returns
 * false, it notifies an optional finish listener and sets STOPPED.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.Timing;
import cyvavo.engine.controls.videoDevice.IOnVideoFinishedListener;
import cyvavo.engine.graphics.Graphics;
import cyvavo.engine.graphics.openglnanovg.GraphicsNanoVG;

import java.awt.Color;
import java.io.File;

import net.indiespot.media.MoviePlayer;

import org.lwjgl.opengl.GL11;

public class VideoControl extends BaseControl{	
		
	public static enum Status {IDLE, LOADED, PLAYING, STOPPED, ERROR};		
			
	/**
	 * Path as configured, before evaluation; kept for getOrigVideo and for error messages.
	 */
	String videoOrig;
	String video;	
	
	public VideoControl(String name) {
		super(ControlType.VIDEO, name);
	}	
	
	boolean endPage = false;
	MoviePlayer moviePlayer;
	
	
	public String getVideoEval(){
		return this.video;
	}
	
	public void setVideoEval(String value) throws Exception{
		try{
			this.video = value;			
			
			// A missing file fails with an empty message, so the rethrown error ends after the two
			// paths.
			File file = new File("stimuli/" + video);
	        if (!file.exists()) 
	        	throw new Exception("");
			
			moviePlayer = new MoviePlayer(new File("stimuli/" + video));
		}catch(Exception ex){
			throw new Exception("Can`t load video: " + this.videoOrig + "\nEvaluated to: " + this.video + "\n" + ex.getMessage());	
		}
		
	}
	
	public String getOrigVideo(){
		return this.videoOrig;
	}
	
	public String getVideo(){
		return this.video;
	}
	
	public void setVideo(String path){
		this.videoOrig = path;
	}
	
	Color overlayColor = Color.WHITE;	
	
	public void setOverlayColor(Color overlayColor){
		this.overlayColor = overlayColor;
	}
	
	public Color getOverlayColor(){
		return this.overlayColor;
	}	
	
	int rotation = 0;
	public void setRotation(int rotation){
		this.rotation = rotation;
	}	
	
	public void play() throws Exception{
		this.status = Status.PLAYING;		 
	}	
	
	public void stop() throws Exception{
		this.status = Status.STOPPED;
	}
	
	Status status = Status.IDLE;
	IOnVideoFinishedListener onVideoFinishedListener;
	
	/**
	 * Polling also applies an exit request: when statCheckForExit is true, the status becomes
	 * STOPPED.
	 */
	public Status getStatus() throws Exception{		
		if(GraphicsNanoVG.statCheckForExit()){
			stop();				
		}
		return this.status;		
	}	
	
	public boolean getEndPageOnFinish(){
		return endPage;
	}
	
	/**
	 * Passing true installs a listener that writes the finish timestamp to
	 * Events.videoEventReceived; passing false only clears the flag.
	 */
	public void setEndPageOnFinish(boolean endPage){
		if(endPage)
			this.registerOnVideoFinishedListener(new OnVideoFinishedListener());
		this.endPage = endPage;
	}
	
	public void registerOnVideoFinishedListener(IOnVideoFinishedListener onVideoFinishedListener){
		this.onVideoFinishedListener = onVideoFinishedListener;
	}
	
	class OnVideoFinishedListener implements IOnVideoFinishedListener{		
		@Override
		public void onVideoFinished(long timeStamp){				
			Events.videoEventReceived = timeStamp;
		}
	}
		
	/**
	 * Relies on moviePlayer having been created by setVideoEval.
	 */
	public void render(){	
		
		moviePlayer.tick();		
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		if(!moviePlayer.syncTexture(5)){
			// video has finished: notify the listener before changing the status
			if(onVideoFinishedListener != null)
				onVideoFinishedListener.onVideoFinished(Timing.getTimeStamp());
			this.status = Status.STOPPED;				
			return;
		}
		
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

		GL11.glPushMatrix();

		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		
		// Projection in screen pixels with the origin at the top left and y pointing down.
		GL11.glOrtho(0.0, Graphics.getScreenWidth(), Graphics.getScreenHeight(), 0.0, -1, 1);
		//load the identity matrix for the view
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		
		//draw
		GL11.glBegin(GL11.GL_QUADS);
			// Tints the video texture with the overlay colour at full opacity.
			GL11.glColor4f(getOverlayColor().getRed() / 255.0f, getOverlayColor().getGreen() / 255.0f, getOverlayColor().getBlue() / 255.0f, 1.f);

			//scale the movie to fit the control size, centered on screen
			float wRatio = (float)getWidth() / moviePlayer.movie.width();
			float hRatio = (float)getHeight() / moviePlayer.movie.height();
			float minRatio = Math.min(wRatio, hRatio);	
			float wMovie = moviePlayer.movie.width() * minRatio;
			float hMovie = moviePlayer.movie.height() * minRatio;
			float xMovie = (Graphics.getScreenWidth() - wMovie) * 0.5f;
			float yMovie = (Graphics.getScreenHeight() - hMovie) * 0.5f;
			
			
			// Texture corner (0,0) goes to the top-left vertex, matching the downward y axis.
			GL11.glTexCoord2f(0, 0); GL11.glVertex3f(xMovie + 0 * wMovie, yMovie +0 * hMovie, 0);
			GL11.glTexCoord2f(1, 0); GL11.glVertex3f(xMovie + 1 * wMovie, yMovie +0 * hMovie, 0);
			GL11.glTexCoord2f(1, 1); GL11.glVertex3f(xMovie + 1 * wMovie, yMovie +1 * hMovie, 0);
			GL11.glTexCoord2f(0, 1); GL11.glVertex3f(xMovie + 0 * wMovie, yMovie +1 * hMovie, 0);
		GL11.glEnd();

		GL11.glDisable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
		GL11.glFlush();
	}
	
	/**
	 * Releases the player; this relies on setVideoEval having succeeded.
	 */
	@Override
	public void cleanup() throws Exception{
		moviePlayer.close();
	}
		
}
