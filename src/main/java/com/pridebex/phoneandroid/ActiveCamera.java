/*
 * Captures preview frames from one device camera, encodes them with a MediaCodec video encoder and
 * hands the encoded frames to PhoneAndroidService as events. start opens the camera and encoder,
 * registers a buffered preview callback and starts the preview. Each preview frame is converted by
 * prepareCameraImage into encoder input, and each frame also posts a runnable to the caller's
 * Handler that drains every encoder output that is ready. Codec config data reported on a format
 * change is kept and prepended to outgoing frames. requestFullIntra and blankOutVideo only set
 * fields that later frames read, and stop releases the camera, the encoder and any pending drain
 * runnable.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.pridebex.clientandroid.PhoneAndroidActivity;
import com.pridebex.clientandroid.PhoneAndroidService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;

public class ActiveCamera {
    /**
     * Camera index passed to Camera.open and to the display orientation lookup, and sent as a
     * string as the first argument of every encoded frame event.
     */
    public int id;
	private Camera camera;
	private Camera.Size cameraSize;
	private int previewFrameRate;
	private int previewImageFormat;
	private MediaCodec encoder;
	private ByteBuffer[] encoderInputBuffers;
	private ByteBuffer[] encoderOutputBuffers;
	private MediaCodec.BufferInfo bufferInfo;
	private int encoderColorFormat;
	/**
	 * Scratch array that prepareCameraImage fills with the converted frame before it is copied
	 * into an encoder input buffer.
	 */
	private byte[] encoderBuffer;
	/**
	 * Codec config bytes captured on INFO_OUTPUT_FORMAT_CHANGED; the VP8 path sends them once and
	 * then clears them, while the AVC path keeps them for every key frame.
	 */
	private byte[] csd0Data;
	private byte[] csd1Data;
	private long timestamp;
	/**
	 * Wall clock in milliseconds at the first emitted frame, added to the encoder presentation
	 * time; zero means not yet set.
	 */
	private long timeOffsetMillis;
	private MediaFormat encoderOutputFormat;
	private Handler mHandler;
	/**
	 * Counts key frame requests; the preview callback forces a sync frame whenever it differs from
	 * fullIntraAck and then copies it into fullIntraAck.
	 */
	private int fullIntraRequest;
	private int fullIntraAck;
	private int rotation;
	private boolean blankOut;
	private boolean hdVideo;


	/**
	 * Combines the camera sensor orientation with the current display rotation to get the value
	 * passed to setDisplayOrientation and used to lay out the encoder frame.
	 */
	public static int cameraDisplayOrientation(Activity activity, int cameraId)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			int result = (info.orientation + degrees) % 360;
			// Front camera example: sensor 270 and display 90 give (270+90)%360 = 0, and mirroring
			// gives (360-0)%360 = 0.
			return (360 - result) % 360; // mirror
		} else {  // back-facing
			return (360 - (info.orientation - degrees)) % 360;
		}
	}

	public void stop() {
		if (camera != null) {
			try {
				// The callback is detached before release so no further frames reach the encoder
				// while it is torn down.
				camera.setPreviewCallbackWithBuffer(null);
				camera.release();
			}
			catch (RuntimeException ex) {
				PhoneAndroidService.instance().trc("recorder.release() failed: " + ex.getMessage());
			}
			camera = null;
		}
		if (encoder != null) {
			try {
				encoder.stop();
			}
			catch (MediaCodec.CodecException ex) {
				PhoneAndroidService.instance().trc("encoder.stop() codec exception: " + ex.getMessage());
			}
			catch (IllegalStateException ex) {
				PhoneAndroidService.instance().trc("encoder.stop() failed: " + ex.getMessage());
			}
			finally {
				// release runs in finally so the codec is freed even when stop throws.
				encoder.release();
			}
			encoder = null;
		}
		// Drops any drain runnable still queued, since it would dereference the now null encoder.
		mHandler.removeCallbacks(camera_preview_runnable);
		mHandler = null;
	}

	/**
	 * Opens camera id, picks preview size, rate and format, then configures and starts the encoder
	 * and the preview. Returns true only if a camera was opened and an encoder created; when no
	 * encoder can be created, the camera is released again. Configure and start failures are
	 * only logged.
	 */
	public boolean start(Handler handler, boolean hdVideo) {
		this.mHandler = handler;
		this.hdVideo = hdVideo;
		// Camera.open(int) exists only from Gingerbread on; older releases need one of the device
		// specific paths below.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			camera = Camera.open(id);
		} else {
			if (id == 0) {
				camera = Camera.open();
			}
			else {
				// On older releases a non-zero id is served first through the HtcFrontFacingCamera
				// class when it can be loaded, and otherwise by opening the default camera and
				// setting the camera-id parameter to 2.
				boolean htcdev = true;
				try {
					Class.forName("android.hardware.HtcFrontFacingCamera");
				} catch (Exception e) {   				
					htcdev = false;
				}
				if (htcdev) {
					try {
						Class<?> htcfrontcamera = Class.forName("android.hardware.HtcFrontFacingCamera");
						Method getCamera = htcfrontcamera.getDeclaredMethod("getCamera", (Class<?>) null);
						camera = (android.hardware.Camera) getCamera.invoke(null, (Object) null);
						htcdev = true;
					} catch (Exception e) {
					}
				}
				if (!htcdev){
					camera = Camera.open();
					Camera.Parameters params = camera.getParameters();
					params.set("camera-id", 2);
					camera.setParameters(params);
				}
			}
		}
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();

			boolean h264 = false;
			timeOffsetMillis = 0;

			// rotation decides below whether sizes are treated as portrait (90 or 270) or
			// landscape.
			rotation = cameraDisplayOrientation(PhoneAndroidActivity.instance(), id);
			// Seed and floor for the lower candidate, so a supported size narrower than 480
			// (portrait) or 320 (landscape) is never picked as the lower one.
			Camera.Size lowerPreviewSize = camera.new Size(rotation == 90 || rotation == 270 ? 480 : 320,
					rotation == 90 || rotation == 270 ? 320 : 240);
			int preferredWidth = rotation == 90 || rotation == 270 ? (hdVideo ? 1280 : 576) : (hdVideo ? 1280 : 352);
			Camera.Size higherPreviewSize = camera.new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
			List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
			for (int i = 0; i < supportedPreviewSizes.size(); i++) {
				PhoneAndroidService.instance().trc("SupportedPreviewSizes[" + String.valueOf(i) + "] "
						+ String.valueOf(supportedPreviewSizes.get(i).width) + "x"
						+ String.valueOf(supportedPreviewSizes.get(i).height));
				// The lower candidate is the widest supported size not above preferredWidth; on
				// equal width a taller size wins in portrait and a shorter one in landscape.
				// Landscape, non-HD, sizes 320x240, 352x288, 640x480: lower becomes 352x288 and
				// higher 640x480, and the rule below picks 352x288 because 352-352 = 0 is not more
				// than 640-352 = 288.
				if (supportedPreviewSizes.get(i).width <= preferredWidth
						&& (supportedPreviewSizes.get(i).width > lowerPreviewSize.width
								|| supportedPreviewSizes.get(i).width == lowerPreviewSize.width
										&& ((rotation == 90 || rotation == 270)
												&& supportedPreviewSizes.get(i).height > lowerPreviewSize.height
												|| rotation != 90 && rotation != 270 && supportedPreviewSizes.get(i).height < lowerPreviewSize.height))) {
					lowerPreviewSize.width = supportedPreviewSizes.get(i).width;
					lowerPreviewSize.height = supportedPreviewSizes.get(i).height;
				}
				// The higher candidate is the narrowest supported size wider than preferredWidth;
				// if none exists it stays at Integer.MAX_VALUE, so the lower one always wins.
				if (supportedPreviewSizes.get(i).width > preferredWidth && supportedPreviewSizes.get(i).width < higherPreviewSize.width) {
					higherPreviewSize.width = supportedPreviewSizes.get(i).width;
					higherPreviewSize.height = supportedPreviewSizes.get(i).height;
				}
			}
			// take the size whose width is closest to preferredWidth, the lower one on a tie
			params.setPreviewSize(preferredWidth - lowerPreviewSize.width <= higherPreviewSize.width - preferredWidth
					? lowerPreviewSize.width
					: higherPreviewSize.width,
					preferredWidth - lowerPreviewSize.width <= higherPreviewSize.width - preferredWidth
							? lowerPreviewSize.height
							: higherPreviewSize.height);

			// Same closest-match rule for the frame rate around 30: the lower candidate is the
			// largest rate in 16..30 (15 if none) and the higher the smallest rate above 30. Rates
			// 15, 24, 60 give 24 and 60, and 24 is kept because 30-24 = 6 is not more than 60-30 =
			// 30.
			int lowerPreviewFrameRate = 15;
			int higherPreviewFrameRate = Integer.MAX_VALUE;
			List<Integer> supportedPreviewFrameRates = params.getSupportedPreviewFrameRates();
			for (int i = 0; i < supportedPreviewFrameRates.size(); i++) {
				PhoneAndroidService.instance().trc("SupportedPreviewFrameRates[" + String.valueOf(i) + "] "
						+ String.valueOf(supportedPreviewFrameRates.get(i)));
				if (supportedPreviewFrameRates.get(i) <= 30
						&& supportedPreviewFrameRates.get(i) > lowerPreviewFrameRate) {
					lowerPreviewFrameRate = supportedPreviewFrameRates.get(i);
				}
				if (supportedPreviewFrameRates.get(i) > 30
						&& supportedPreviewFrameRates.get(i) < higherPreviewFrameRate) {
					higherPreviewFrameRate = supportedPreviewFrameRates.get(i);
				}
			}
			params.setPreviewFrameRate(30 - lowerPreviewFrameRate > higherPreviewFrameRate - 30 ? higherPreviewFrameRate
					: lowerPreviewFrameRate);

			int preferredImageFormat = ImageFormat.NV21;
			Camera.Size size = params.getPreviewSize();
			// h264 is always false here, so the format is VP8. In portrait the width is the
			// preview height and the height is half the preview width, e.g. a 480x320 preview
			// gives 320x240.
			encoderOutputFormat = MediaFormat.createVideoFormat(h264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_VP8,
					rotation == 90 || rotation == 270 ? size.height : size.width,
					rotation == 90 || rotation == 270 ? size.width / 2 : size.height);

			String encoderNameI420 = null;
			String encoderNameNV12 = null;
			int numCodecs = MediaCodecList.getCodecCount();
			// Records, for encoders that support the chosen MIME type, the name of the last one
			// listing a planar YUV420 color format and the last one listing semi-planar; later
			// codecs overwrite earlier names.
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				if (codecInfo.isEncoder()) {
					PhoneAndroidService.instance().trc("SupportedCodec[" + String.valueOf(i) + "] "
							+ String.valueOf(codecInfo.isEncoder()) + " " + codecInfo.getName());
					String[] types = codecInfo.getSupportedTypes();
					for (int j = 0; j < types.length; j++) {
						if (types[j].equalsIgnoreCase(encoderOutputFormat.getString(MediaFormat.KEY_MIME))) {
							MediaCodecInfo.CodecCapabilities capabilities = codecInfo
									.getCapabilitiesForType(encoderOutputFormat.getString(MediaFormat.KEY_MIME));
							for (int k = 0; k < capabilities.colorFormats.length; k++) {
								PhoneAndroidService.instance().trc("SupportedColorFormats[" + String.valueOf(k) + "] "
										+ String.valueOf(capabilities.colorFormats[k]));
								switch (capabilities.colorFormats[k]) {
									case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
										encoderNameI420 = codecInfo.getName();
										break;
									case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
										encoderNameNV12 = codecInfo.getName();
										break;
								}
							}
							for (int k = 0; k < capabilities.profileLevels.length; k++) {
								PhoneAndroidService.instance().trc("SupportedProfileLevels[" + String.valueOf(k)
										+ "] " + String.valueOf(capabilities.profileLevels[k].level) + " "
										+ String.valueOf(capabilities.profileLevels[k].profile));
							}
						}
					}
				}
			}

			// With preferredImageFormat fixed at NV21, the planar format is chosen only when a
			// planar encoder exists and no semi-planar one was found, and the preview format set
			// below is always NV21.
			encoderColorFormat = encoderNameI420 != null && (preferredImageFormat == ImageFormat.YV12 || encoderNameNV12 == null)
					? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
					: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			params.setPreviewFormat(preferredImageFormat == ImageFormat.YV12 && encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
					? preferredImageFormat
					: ImageFormat.NV21);

			PhoneAndroidService.instance().trc("Camera parameters {"
					+ "width=" + String.valueOf(params.getPreviewSize().width) 
					+ ", height=" + String.valueOf(params.getPreviewSize().height) 
					+ " frame-rate=" + String.valueOf(params.getPreviewFrameRate()) 
					+ " image-format=" + String.valueOf(params.getPreviewFormat()) 
					+ " color-format=" + String.valueOf(encoderColorFormat)
					+ " rotation=" + String.valueOf(rotation)
					+ "}");

			camera.setParameters(params);

			String encoderName;
			if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				encoderName = encoderNameI420;
			} else {
				// When no semi-planar encoder was found the name falls back to an empty string,
				// and a failed createByCodecName is handled by the catch below, which releases the
				// camera and returns false.
				encoderName = encoderNameNV12 != null ? encoderNameNV12 : "";
			}
			try {
				encoder = MediaCodec.createByCodecName(encoderName);
			} catch (IOException | IllegalArgumentException e) {
				PhoneAndroidService.instance().trc("MediaCodec createByCodecName error " + e.toString());
				camera.release();
				camera = null;
				return false;
			}
			encoderOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, params.getPreviewFrameRate());
			// Input size uses the same halved width as the format in portrait; a 352x288 NV21
			// landscape frame at 12 bits per pixel gives 352*288*12/8 = 152064 bytes.
			encoderOutputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
					(rotation == 90 || rotation == 270 ? size.width / 2 : size.width) * size.height
							* ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8);
			encoderOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 350000);
			encoderOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
			// One second between sync frames, on top of the frames forced by requestFullIntra.
			encoderOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

			PhoneAndroidService.instance().trc("Codec " + encoderName + " MediaFormat " + encoderOutputFormat.toString());
			try {
				encoder.configure(encoderOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			} catch (MediaCodec.CryptoException e) {
				PhoneAndroidService.instance().trc("MediaCodec configure crypto exception");
			} catch (MediaCodec.CodecException e) {
				PhoneAndroidService.instance().trc("MediaCodec configure codec exception");
			} catch (IllegalArgumentException e) {
				PhoneAndroidService.instance().trc("MediaCodec configure illegal argument");
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("MediaCodec configure in wrong state");
			}
			try {
				encoder.start();
			} catch (MediaCodec.CodecException e) {
				PhoneAndroidService.instance().trc("MediaCodec start codec exception");
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("MediaCodec start in wrong state");
			}

			try {
				encoderInputBuffers = encoder.getInputBuffers();
				encoderOutputBuffers = encoder.getOutputBuffers();
			} catch (IllegalStateException e) {
				PhoneAndroidService.instance().trc("MediaCodec buffers in wrong state");
			}
			bufferInfo = new MediaCodec.BufferInfo();

			// Sized as 12 bits per pixel of the encoder frame, matching KEY_MAX_INPUT_SIZE for
			// NV21.
			encoderBuffer = new byte[(rotation == 90 || rotation == 270 ? size.width / 2 : size.width) * size.height
					* 3 / 2];

			// The parameters are read back so the callback works with the size, format and rate
			// the camera actually accepted.
			params = camera.getParameters();
			cameraSize = params.getPreviewSize();
			previewImageFormat = params.getPreviewFormat();
			previewFrameRate = params.getPreviewFrameRate();
			int frameSize = cameraSize.width * cameraSize.height * ImageFormat.getBitsPerPixel(previewImageFormat) / 8;
			byte[] camera_buffer_1 = new byte[frameSize];
			byte[] camera_buffer_2 = new byte[frameSize];
			// Two callback buffers let the camera fill one while the other is converted; the
			// callback hands each one back after use.
			camera.addCallbackBuffer(camera_buffer_1);
			camera.addCallbackBuffer(camera_buffer_2);
			camera.setPreviewCallbackWithBuffer(camera_preview_callback);
			camera.setDisplayOrientation(rotation);
			try {	
                camera.setPreviewTexture(PhoneAndroidActivity.instance().get_surface_texture());
			} catch (IOException e) {
				PhoneAndroidService.instance().trc("Camera setPreviewTexture error " + e.toString());
			}
			camera.startPreview();
		}

		return camera != null;
	}

	public void requestFullIntra() {
		fullIntraRequest++;
	}

	public void blankOutVideo(boolean blankOutEnabled) {
		blankOut = blankOutEnabled;
	}

	/**
	 * Drains encoder output without waiting: loops until dequeueOutputBuffer reports nothing
	 * ready, treating IllegalStateException the same, and sends each non-config buffer as an
	 * event.
	 */
	private Runnable camera_preview_runnable = new Runnable() {
		public void run() {
			int outputIndex;
			try {
				outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
			}
			catch (IllegalStateException ex) {
				outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
			}
			while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (outputIndex >= 0) {
					ByteBuffer outputBuffer = encoderOutputBuffers[outputIndex];
					outputBuffer.position(bufferInfo.offset);
					outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
					// Codec config buffers are not sent here; their content arrives through the
					// csd entries of the output format.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						byte[] data;
						int offset = 0;
						// AVC path: reads the first 5 bytes and checks the NAL unit type in the
						// fifth byte; type 5, logged as a key frame, gets csd-0 and csd-1
						// prepended.
						if (encoderOutputFormat.getString(MediaFormat.KEY_MIME).equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
							byte[] nal = new byte[5];
							outputBuffer.get(nal, 0, nal.length);
							if ((nal[4] & 0x1F) == 5) {
								PhoneAndroidService.instance().trc("MediaCodec generated key frame");
								data = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + nal.length + outputBuffer.remaining()];
								if (csd0Data != null) {
									System.arraycopy(csd0Data, 0, data, offset, csd0Data.length);
									offset += csd0Data.length;
								}
								if (csd1Data != null) {
									System.arraycopy(csd1Data, 0, data, offset, csd1Data.length);
									offset += csd1Data.length;
								}
							}
							else {
								data = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + nal.length + outputBuffer.remaining()];
							}
							System.arraycopy(nal, 0, data, offset, nal.length); 
							offset += nal.length; 
						}
						else {
							// VP8 path: any stored config bytes go in front of the next frame
							// only, then are cleared.
							data = new byte[(csd0Data != null ? csd0Data.length : 0) + (csd1Data != null ? csd1Data.length : 0) + outputBuffer.remaining()];
							if (csd0Data != null) {
								System.arraycopy(csd0Data, 0, data, offset, csd0Data.length);
								offset += csd0Data.length;
								csd0Data = null;
							}
							if (csd1Data != null) {
								System.arraycopy(csd1Data, 0, data, offset, csd1Data.length);
								offset += csd1Data.length;
								csd1Data = null;
							}
						}
						outputBuffer.get(data, offset, outputBuffer.remaining());
						// The wall clock offset is taken once, at the first emitted frame.
						if (timeOffsetMillis == 0) {
							timeOffsetMillis = System.currentTimeMillis();
						}
						// presentationTimeUs*9/100 converts microseconds to 90 kHz ticks and
						// timeOffsetMillis*90 converts milliseconds to 90 kHz ticks, e.g. 1000000
						// us gives 90000; the sum is cast to int.
						Object[] args = new Object[] { String.valueOf(id),
								(int) (bufferInfo.presentationTimeUs * 9 / 100 + timeOffsetMillis * 90),
								0,
								data.length,
								data,
								0,
								0,
								null };
						PhoneAndroidService.instance().enqueueEvent(8, args);
					}

					outputBuffer.clear();
					// Each dequeued buffer is returned to the encoder with render false; without
					// this the encoder runs out of output buffers.
					encoder.releaseOutputBuffer(outputIndex, false);
				}
				else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Refreshes the cached array so later indices refer to the current buffers.
					encoderOutputBuffers = encoder.getOutputBuffers();
				}
				else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					encoderOutputFormat = encoder.getOutputFormat();
					PhoneAndroidService.instance().trc("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " + encoderOutputFormat.toString());
					// Keeps the codec config data so the frame paths above can prepend it.
					if (encoderOutputFormat.containsKey("csd-0")) {
						ByteBuffer csd_0 = encoderOutputFormat.getByteBuffer("csd-0");
						csd0Data = new byte[csd_0.remaining()];
						csd_0.get(csd0Data);
					}
					if (encoderOutputFormat.containsKey("csd-1")) {
						ByteBuffer csd_1 = encoderOutputFormat.getByteBuffer("csd-1");
						csd1Data = new byte[csd_1.remaining()];
						csd_1.get(csd1Data);
					}
				}
				try {
					outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
				}
				catch (IllegalStateException ex) {
					outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
				}
			}
		}
	};

	/**
	 * Feeds each preview frame into the encoder and schedules a drain of the encoder output on
	 * mHandler.
	 */
	Camera.PreviewCallback camera_preview_callback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// A null frame leads to adding a fresh buffer one twentieth larger than a frame
			// instead of encoding.
			if (data == null) {
				int bufferSize = cameraSize.width * cameraSize.height * ImageFormat.getBitsPerPixel(previewImageFormat)
						/ 8;
				camera.addCallbackBuffer(new byte[bufferSize + bufferSize / 20]);
			}
			else {
				// The drain is posted before input is queued, so it picks up output produced by
				// earlier frames.
				mHandler.post(camera_preview_runnable);
				try {
					// Zero timeout: when no input buffer is free the frame is dropped, but the
					// timestamp still advances below.
					int inputBufferIndex = encoder.dequeueInputBuffer(0);
					if (inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
						inputBuffer.clear();
						int length = PhoneAndroidService.instance().prepareCameraImage(cameraSize.width, cameraSize.height, data, encoderBuffer, previewImageFormat, encoderColorFormat, rotation, blankOut);
						inputBuffer.put(encoderBuffer, 0, length);
						// The request count is read once, so a request arriving after this read
						// still differs from the stored ack and forces a sync frame on the next
						// frame.
						int localFullIntraRequest = fullIntraRequest;
						encoder.queueInputBuffer(inputBufferIndex, 0, length, timestamp, localFullIntraRequest != fullIntraAck ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
						if (localFullIntraRequest != fullIntraAck) {
							fullIntraAck = localFullIntraRequest;
						}
					}
				} catch (IllegalStateException e) {
				}
				// Synthetic timestamp in microseconds, advanced by one frame period whether or not
				// the frame was queued; at 30 fps that is 1000000/30 = 33333.
				timestamp += 1000000 / previewFrameRate;
				// The buffer is handed back to the camera on every path, keeping the callback
				// buffers in circulation.
				camera.addCallbackBuffer(data);
			}
		}
	};
}
