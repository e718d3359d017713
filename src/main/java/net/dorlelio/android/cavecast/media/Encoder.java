/*
 * Muxes microphone audio and camera preview frames into one FLV stream (H.264 video, AAC audio)
 * through an FFmpegFrameRecorder. startRec() configures and starts the recorder, the audio source
 * and a watchdog thread; stopRec() tears them down in reverse. Audio buffers arrive on the audio
 * listener callback, while each preview frame is rotated or cropped on its own VideoRecThread.
 * When no camera frame has been recorded for over a second, the watchdog records a still image
 * instead. All three paths share the recorder, guarded by the Encoder monitor, and stamp frames in
 * microseconds from startTime minus delay.
 */
package net.dorlelio.android.cavecast.media;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.dorlelio.android.cavecast.R;
import net.dorlelio.android.cavecast.listener.OnAudioListener;
import net.dorlelio.android.cavecast.listener.OnEncodeListener;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.CvMat;
import org.bytedeco.opencv.opencv_core.IplImage;

public class Encoder implements OnAudioListener {

	private static final String LOG_TAG = "CaveCastFlvEncoder";
	private static final String TIME_TAG = "RecoderTimestamp";
	
	public static int encodeTypeNum = 0;
	
	private boolean recording = false;
	private boolean encording = false;
	private boolean encoderPrintTimestamp = false;

	
	private ByteBuffer iplimageBuffer;
	private long startTime = 0;
	
	private int errorCount = 0;
	private EncodeParam param = null;
	
	private IplImage iplimage = null;
	private Context context = null;
	private AudioRecoder audio = null;
	private FFmpegFrameRecorder recorder = null;
	private Thread videoEmptyRecordThread = null;
	
	private ArrayList<OnEncodeListener> listeners = new ArrayList<OnEncodeListener>();
	private ArrayList<Long> fpsc = new ArrayList<Long>();
	
	private boolean mute = false;
	private int volume = 0;
	private long recordCount = 0;
	private long delay = 0;
	
	private OpenCVFrameConverter converter = null;
	private CvMat cvMatNv21Image = null;
	private CvMat cvMatBgrImage = null;
	private CvMat cvMatCropImage = null;
	private CvMat cvMatBgrRotImage = null;
	private byte[] previewBuffer;
	private IplImage nullIplimage;
	
	public Encoder(Context context) {
		this.context = context;
		this.audio = new AudioRecoder();
		this.audio.addAudioListener(this);
		this.converter = new OpenCVFrameConverter.ToIplImage();		
	}

	public void release() {
		this.audio.release();		
	}
	
	public boolean startRec(String path, EncodeParam param) {
		
		if(this.recording) {
			return true;
		}
		
		boolean rc = false;
		String encodeOptionPreset = "veryfast";
		
		// Portrait swaps the output dimensions, and crop then halves the height; for example, a
		// 640x480 preview becomes 480x640 and then 480x320, matching what conv() produces.
		int encodeRecWidth = param.portrait == 1 ? param.height : param.width;
		int encodeRecHeight = param.portrait == 1 ? param.width: param.height;
		if (param.portrait == 1 && EncodeType.crop) {
			encodeRecHeight = encodeRecHeight / 2;
		}

		
		this.param = param;

		this.errorCount = 0;
		this.volume = 0;

		// stopRec() nulls the recorder, so each session normally builds a new one with the current
		// path and size.
		if(this.recorder == null){
			this.recorder = new FFmpegFrameRecorder(path, encodeRecWidth, encodeRecHeight);
			this.recorder.setFormat("flv");
			this.recorder.setVideoCodec(AV_CODEC_ID_H264);
			this.recorder.setVideoOption("preset", encodeOptionPreset);
			this.recorder.setAudioCodec(AV_CODEC_ID_AAC);
			this.recorder.setAudioChannels(this.audio.getAudioChannel());
			this.recorder.setSampleRate(audio.getSampleRate());
			this.recorder.setFrameRate(param.framerate);
			// A GOP of two seconds of frames, e.g. 60 at 30 fps.
			this.recorder.setGopSize(param.framerate * 2);
			this.recorder.setPixelFormat(AV_PIX_FMT_YUV420P);
			this.recorder.setVideoBitrate(param.bitrate * 1024);
			this.recorder.setAudioBitrate(48000);
		}

		Log.i(LOG_TAG, "rec start");

		Log.d(LOG_TAG,"video bitrate " + param.bitrate);
		Log.d(LOG_TAG,"audio codec " + recorder.getAudioCodec());
		Log.d(LOG_TAG,"video codec " + recorder.getVideoCodec());
		Log.d(LOG_TAG,"recoder size " + encodeRecWidth + "," +encodeRecHeight);
		
		// Dropping the cached image makes conv() reallocate it at this session's size.
		if (iplimage != null) {
			iplimage.release();
			iplimage = null;
		}
		nullIplimage = null;
	
		try {
			// The flag is set before start() so that a failure's stopRec() call actually releases
			// the recorder.
			recording = true;
			recorder.start();
			startTime = System.currentTimeMillis();
			// Reset here; the first recorded video frame sets it so that video timestamps begin
			// near zero.
			delay = 0;
			audio.start();
			startVideoEmptyRecordThread();
			Log.d(LOG_TAG,"rec start");
			rc = true;
		} catch (FrameRecorder.Exception e) {
			stopRec();
			Log.d(LOG_TAG,"rec error " + e.getMessage(),e);
		}

		return rc;
	}

	public boolean stopRec() {
		
		
		if(this.recording) {
			this.recording = false;
			stopVideoEmptyRecordThread();
			try {
				audio.stop();
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e(LOG_TAG,"rec stop error " + e.getMessage());
			}
				 
			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				Log.e(LOG_TAG,"rec stop error " + e.getMessage());
			}
			recorder = null;
			
			recordCount = 0;
			synchronized(fpsc) {
				fpsc.clear();
			}
			Log.d(LOG_TAG, "rec end");
		}

		return true;
	}
	
	/**
	 * Stops the whole recording once more than ten consecutive recordSamples() calls fail, and
	 * resets the count on any success.
	 */
	private void audioRec(Buffer[] in) {

		if(this.recorder == null ||  !this.recording) {
			return;
		}
		
		
		if (this.errorCount > 10) {
			// Only the eleventh failure fires the error; after stopRec() the recording check
			// returns first.
			if (errorCount == 11) {
				this.fireEncodeErrorEvent();
				this.stopRec();
			}
			return;
		}
		
		try {
			
			// Timestamp in microseconds; e.g. 2500 ms elapsed with a 1200 ms delay gives
			// 1,300,000.
			long t = 1000 * (System.currentTimeMillis() - startTime - delay);
			
			// Audio, video and filler threads share the recorder, so setTimestamp and the record
			// call must pair atomically.
			synchronized (this) {
				recorder.setTimestamp(t);
				recorder.recordSamples(in);
			}
			errorCount = 0;
			recordCount++;
		} catch (Exception e) {
			errorCount++;
			Log.e(LOG_TAG, "record audio error " + e.getMessage());
		}
	}
	
	//処理対象のバイトデータ
	private void videoRec(byte[] data) {
	
		if (this.recorder == null || !this.recording) {
			return;
		}
		
		// Frames are dropped for the first second and until ten audio buffers have been recorded.
		if((System.currentTimeMillis() - startTime) < 1000 || recordCount < 10){
			return ;
		}	
		
		int fps = this.getFps();
		VideoRecThread t = new VideoRecThread(data);
		t.start();
		
		this.fireFpsEvent(fps);
	}

	private void videoEmptyRec() {
		
		if(this.recorder == null ||  !this.recording)
			return;

		
		// Filler frames wait for ten seconds of recording as well as ten audio buffers.
		if((System.currentTimeMillis() - startTime) < 10000 || recordCount < 10){
			return ;
		}			
		
		try {
			// Loaded once per session, as startRec() drops it, so it follows this session's orientation.
			if(this.nullIplimage == null) {
				int resId = (this.param.portrait == 1) ? R.drawable.cavecast_p : R.drawable.cavecast_l;
				
				Bitmap bmp = ImageUtil.createBitmapFromResource(context, resId);
				this.nullIplimage = ImageUtil.bmpToIplImage(bmp);
				bmp.recycle();
			}

			long t = 1000 * (System.currentTimeMillis() - startTime - delay);
			
			synchronized (this) {
				recorder.setTimestamp(t);
				recorder.record(converter.convert(this.nullIplimage));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "nullRec error " + e.getMessage());
		}
	}
	
	@Override
	public void onAudioBuffer(Buffer[] in) {
		this.audioRec(in);
	}

	@Override
	public void onAudioVolume(int lv) {
		this.volume = lv;
	}
	
	public int getVolume() {
		if(this.mute)
			return 0;
		else
			return this.volume;
	}


	/**
	 * While a VideoRecThread is busy, new preview frames are dropped rather than queued.
	 */
	public void onCameraPreview(byte[] yuv) {
		if(!this.encording){
			this.videoRec(yuv);
		}
	}

	public boolean isMute() {
		return this.mute;
	}
	
	public void setAudioMute() {
		this.mute = true;
		this.audio.mute();
	}

	public void setAudioUnMute() {
		this.mute = false;
	    this.audio.unmute();
	}

	public void onAudioMuteStateChanged() {
		if(this.mute){
			this.setAudioUnMute();
		} else {
			this.setAudioMute();
		}
		
	}	

	public boolean isRecording() {
		return this.recording;
	}

	private void startVideoEmptyRecordThread() {
		if(this.videoEmptyRecordThread != null){
			this.videoEmptyRecordThread.interrupt();
		}
		
		this.videoEmptyRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					try {
						
						Thread.sleep(500);
						
						if(Encoder.this.recording){
							// 1秒以上音声のみの場合はカメライベントが止まっているしビデオフレームをうめる
							if((System.currentTimeMillis() - Encoder.this.getLatestFrameTime()) > 1000) {
								Encoder.this.videoEmptyRec();								
							}
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		this.videoEmptyRecordThread.start();
	}
	
	private void stopVideoEmptyRecordThread() {
		if(this.videoEmptyRecordThread != null){
			this.videoEmptyRecordThread.interrupt();
			this.videoEmptyRecordThread = null;
		}
	}
	

	/**
	 * Counts stored frame times younger than one second, so the result never exceeds the 30-entry
	 * window.
	 */
	public int getFps() {
		int c = 0;
		synchronized(this.fpsc) {
			for(int i=0; i<this.fpsc.size(); i++){
				long t = System.currentTimeMillis() - this.fpsc.get(i);
				if(t < 1000) {
					c++;
				}
			}
		}
		return c;
	}
	
	private long getLatestFrameTime() {
		synchronized(this.fpsc) {
			long t = 0;
			if(this.fpsc.size() > 0) {
				t = this.fpsc.get(this.fpsc.size()-1);
			}

			return t;
		}
	}
	
	/**
	 * Keeps only the 30 most recent frame times, oldest first.
	 */
	private void addFrameTime(long t) {		
		synchronized(this.fpsc) {
			this.fpsc.add(t);
			if(this.fpsc.size() > 30){
				this.fpsc.remove(0);
			}
		}
	}
	
	
	/**
	 * イベント処理
	 */
	private void fireFpsEvent(int fps) {
		for(int i=0; i<this.listeners.size(); i++){
			this.listeners.get(i).onEncodeFps(fps);
		}
	}
	
	private void fireEncodeErrorEvent() {
		for(int i=0; i<this.listeners.size(); i++){
			this.listeners.get(i).onEncodeError();
		}
	}
	
	public void addListener(OnEncodeListener listener) {
		// Removing first prevents duplicates and moves a re-added listener to the end.
		this.listeners.remove(listener);
		this.listeners.add(listener);		
	}
	
	public void removeListener(OnEncodeListener listener) {
		this.listeners.remove(listener);
	}		

	class VideoRecThread extends Thread {
		
		private byte[] previewCropBuffer;
		private byte[] previewRotBuffer;


		public VideoRecThread(byte[] data) {
			if(data != null){
				
				// The flag is set on the caller's thread, before start(), so that the next preview
				// callback already sees it.
				Encoder.this.encording = true;
				
				if(Encoder.this.previewBuffer == null || Encoder.this.previewBuffer.length != data.length) {
					Encoder.this.previewBuffer = new byte[Encoder.this.param.width * Encoder.this.param.height * 3 / 2];				
				}
				// The frame is copied because the caller may reuse its array after the callback
				// returns.
				System.arraycopy(data, 0, Encoder.this.previewBuffer, 0, data.length);
			}
		}
		
		public void run() {
			super.run();
		
			try {					
				IplImage convImage = conv();
				
				if(Encoder.this.delay == 0) {
					Encoder.this.delay = System.currentTimeMillis() - Encoder.this.startTime;
				}
				
				long t = 1000*(System.currentTimeMillis() - Encoder.this.startTime - Encoder.this.delay);
				synchronized (Encoder.this) {
					Encoder.this.recorder.setTimestamp(t);
					Encoder.this.recorder.record(Encoder.this.converter.convert(convImage));
				}
				
				Encoder.this.addFrameTime(System.currentTimeMillis());		
			} catch (Exception e) {					
			}
			// Cleared even when conversion or recording throws, since exceptions are swallowed
			// above.
			Encoder.this.encording = false;
		}
		
		/**
		 * Returns the shared iplimage filled with either the raw frame, the 90-degree rotated
		 * frame, or the upper half of the rotated frame when cropping.
		 */
		IplImage conv() {
			
			int w = Encoder.this.param.width;
			int h = Encoder.this.param.height;
			
			byte[] srcData = Encoder.this.previewBuffer;
			
			if(Encoder.this.param.portrait == 1) {
				
				if(this.previewRotBuffer == null || this.previewRotBuffer.length != Encoder.this.previewBuffer.length) {
					this.previewRotBuffer = new byte[Encoder.this.previewBuffer.length];
				}

				ImageUtil.rotateYUV420Degree90UpperHalf(Encoder.this.previewBuffer, this.previewRotBuffer, w, h);
				srcData = this.previewRotBuffer;

				int tmp = w;
				w = h;
				h = tmp;
			
				if (EncodeType.crop) {
					if(this.previewCropBuffer == null || this.previewCropBuffer.length !=  Encoder.this.previewBuffer.length/2){
						this.previewCropBuffer = new byte[Encoder.this.previewBuffer.length/2];
					}
					
					// For a 640x480 preview, after the swap w=480 and h=640, so 153,600 luma bytes
					// and 76,800 chroma bytes are copied, and the height becomes 320.
					int ys = w* h;
					int uvs = w * h / 2;
					

 					System.arraycopy(srcData, 0, this.previewCropBuffer, 0, ys/2);
					System.arraycopy(srcData, ys, this.previewCropBuffer, ys/2, uvs/2);
					h = h/2;
					srcData = this.previewCropBuffer;
				}
			}
		
			try{
				if(Encoder.this.iplimage == null){
					// Two 8-bit channels give w*h*2 bytes, which is enough room for the w*h*3/2
					// bytes of YUV data written below.
					Encoder.this.iplimage = IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 2);
					Encoder.this.iplimageBuffer = Encoder.this.iplimage.createBuffer();
				}
				
				Encoder.this.iplimageBuffer.position(0);
				Encoder.this.iplimageBuffer.put(srcData, 0, srcData.length);
				
			} catch(Exception e){							
				Log.e(LOG_TAG,"BufferOverflowException " + e.getMessage(),e);
				Log.e(LOG_TAG,"BufferOverflowException length=" + srcData.length + ", capacity=" + Encoder.this.iplimageBuffer.capacity());
			}

			return Encoder.this.iplimage;		
		}
	}
}
