/*
 * Wraps Android MediaCodec audio encoders and decoders behind static methods keyed by a numeric
 * codec ID. createCodec builds an instance, stores it in a static map and returns its ID. The
 * other entry points look the instance up and push input (appendInput), copy output (pullOutput),
 * queue end-of-stream (closeInput), or reset, flush and destroy it. The codec is configured and
 * started lazily on the first append or pull. On API 21 and later, MediaCodec callbacks fill two
 * queues of buffer indices under _bufLock and signal _bufCond, and callers wait on that condition;
 * older versions poll the dequeue calls with timeouts that double on each retry. Negative return
 * values are status codes, kept apart from byte counts.
 */
package com.jalsator.runtime;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OMSimpleCodec {
	/**
	 * Gates the per-write log line in appendInputImpl, its only use.
	 */
	private static final boolean DEBUG = false;
	static final String LOG_TAG = "jalsator";
    /**
     * Negative status codes returned by appendInput, pullOutput and closeInput in place of a byte
     * count. kException has the same value, -1, that createCodec returns on failure.
     */
    private static final int kException = -1;
    private static final int kEOS = -101;
    private static final int kFormatChanged = -100;
    private static final int kBailOut = -104;
    private static final int kNeedMoreInput = -103;
    private static final int kTimeout =  -102;
    /**
     * Longest total wait for a free input buffer, or for output when no free input is queued.
     * After this long, appendInputImpl and closeInputImpl return kBailOut and pullOutputImpl marks
     * the stream done.
     */
    private static final long kBailOutMS = 800 ;
    /**
     * Short output wait used in asynchronous mode while the codec still holds free input buffers
     * and input is open.
     */
    private static final long kMaxAsyncDelayMS = 50 ;
	
	private String _codecType;
	private boolean _isEncoder;
	private boolean _initialized;

	private MediaCodec _codec;
	/**
	 * The format passed to configure(). setMagicCookie and setBitRate edit it, and the edits take
	 * effect at the next configure.
	 */
	private MediaFormat _format;
	/**
	 * Set by the format-change callback and read by pullOutputImpl, which reports it as
	 * kFormatChanged. Guarded by _bufLock.
	 */
	private boolean _pendingFormatChange = false;
	private int _bytesPerSample = 0;
	private int _channelCount = 0;
	private int _channelMask = 0;
	private int _sampleRate = 0;
	/**
	 * Fixed at construction: true on API 21 (Lollipop) and later, which selects the callback path
	 * everywhere.
	 */
	private boolean _useAsyncAPI;
	/**
	 * True once an end-of-stream buffer has been queued. It makes pullOutputImpl keep waiting
	 * instead of returning early. Cleared by reset.
	 */
	private boolean _closeInput;

	/**
	 * Created on the first asynchronous initializeCodec and kept across reinitializations. Guards
	 * both availability queues, _erroredOut and _pendingFormatChange, and is shared between the
	 * callback thread and callers.
	 */
	private ReentrantLock _bufLock = null;
    private Condition _bufCond = null;

	/**
	 * _erroredOut is set by the onError callback. _done is set when end-of-stream output has been
	 * consumed or output stalled. initializeCodec clears both.
	 */
	private boolean _erroredOut = false;
	private boolean _done = false;

	// these are only used in synchronized I/O mode
    private ByteBuffer[] _inputBuffers;
    private ByteBuffer[] _outputBuffers;
    private MediaCodec.BufferInfo _info;

    /**
     * Output buffer partly copied into caller arrays, plus the index needed to release it. Both
     * persist across pullOutput calls, so one codec buffer can be drained over several calls.
     */
    private int _currentBufferIndex;
    private ByteBuffer _currentBuffer;
	/**
	 * Codec-config bytes. They come either from an output buffer flagged BUFFER_FLAG_CODEC_CONFIG
	 * or from setMagicCookie.
	 */
	private byte[] _magicCookie = null;

    /**
     * MIME types offered by any installed encoder or decoder, filled once in the static block. The
     * constructor rejects types not listed here.
     */
    static HashSet<String> supportedDecoders = new HashSet<String>();
    static HashSet<String> supportedEncoders = new HashSet<String>();
	static HashSet<String> blackListedCodecs;

	/**
	 * FIFO queues filled by callbacks: input buffer indices ready to be filled, and output entries
	 * ready to be read.
	 */
	private LinkedList<Integer> _inputBuffersAvail;
	private LinkedList<OutputBufferEntry> _outputBuffersAvail;

    static {
    	// Walks every installed codec through the static MediaCodecList accessors and sorts its
    	// supported types by encoder or decoder.
    	for(int i=0;i<MediaCodecList.getCodecCount();++i) {
        	MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
        	if (info.isEncoder()) {
        		for(String s : info.getSupportedTypes()) {
        			supportedEncoders.add(s);
        		}
        	} else {
        		for(String s : info.getSupportedTypes()) {
        			supportedDecoders.add(s);
        		}
        	}
    	}
    	// codecs that are only tried as a last resort
        String lastResortCodecs[] = { "OMX.Intel.aac.decoder"}; 
    	// Names in this set are deferred by createCodecByType until no other codec of the type
    	// could be created.
    	blackListedCodecs = new HashSet<String>(Arrays.asList(lastResortCodecs));		
    }

	/**
	 * Holds an output buffer index together with the BufferInfo delivered by the callback.
	 * pullOutputImpl reads offset, size and flags from it later.
	 */
	private class OutputBufferEntry {
		int bufNum;
		MediaCodec.BufferInfo info;
		
		OutputBufferEntry(int bufNum, MediaCodec.BufferInfo info) {
			this.bufNum = bufNum;
			this.info = info;
		}
	}
	
    /**
     * Checks that the type is supported, creates the MediaCodec object and builds the format, but
     * neither configures nor starts it. That waits for initializeCodec on first use, so
     * setMagicCookie and setBitRate can still change _format. Failures surface as
     * RuntimeException, which createCodec turns into -1.
     */
    private OMSimpleCodec(String codecType, 
            int sampleRate, int channelCount, int bytesPerSample, 
            boolean isEncoder) {
    	_initialized = false;
    	_codecType = codecType;
    	_isEncoder = isEncoder;
    	_bytesPerSample = bytesPerSample;
    	_channelCount = channelCount;
    	_sampleRate = sampleRate;
    	_useAsyncAPI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    	_closeInput = false;
    	if (_isEncoder ? !supportedEncoders.contains(_codecType) : !supportedDecoders.contains(_codecType)) {
    		throw new RuntimeException("No support for " + _codecType);
    	}
    	try {
    		_codec = createCodecByType(_codecType, _isEncoder);
    	} catch (Exception e) {
    		throw new RuntimeException("Couldn't instantiate codec: " + e);
    	}
    	_format = MediaFormat.createAudioFormat(_codecType, sampleRate, channelCount);
    	if (_isEncoder) {
    		// Example: 44100 Hz stereo gives 44100 * 2 * 3 = 264600 bits per second.
    		_format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channelCount * 3);  // default 3 bits per sample
    	}
    }
    
    /**
     * Logs the throwable and each stack frame, then recurses down the cause chain.
     */
    private static void dumpThrowable(Throwable e) {
    	Log.e(LOG_TAG, e.toString());
		StackTraceElement[] elements = e.getStackTrace();
		for(StackTraceElement el : elements) {
			Log.e(LOG_TAG, el.toString());
		}
		Throwable inner = e.getCause();
		if (inner != null) {
			dumpThrowable(inner);
		}
    }

    /**
     * Scans the codec list in order and returns the first codec of the right direction and type
     * that is not deferred and creates without error. Creation failures are logged and skipped.
     * Deferred codecs are tried only after the scan, and an exception is thrown if none of them
     * creates either.
     */
    private static MediaCodec createCodecByType(String type, boolean isEncoder) throws Exception {
    	LinkedList<String> backupCodecs = new LinkedList<String>();

		for(int i = 0; i<MediaCodecList.getCodecCount(); ++i) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder() != isEncoder) {
				continue;
			}
			if (Arrays.asList(codecInfo.getSupportedTypes()).contains(type)) {
				if (blackListedCodecs.contains(codecInfo.getName())) {
					// push() adds at the head of the list, so deferred codecs found later in the
					// scan are tried first.
					backupCodecs.push(codecInfo.getName());
				} else {
					try {
						return MediaCodec.createByCodecName(codecInfo.getName());
					} catch (Exception e) {
						Log.e("jalsator", "codec " + codecInfo.getName() + " creation error: " + e.toString());
					}
				}
			}
		}
		MediaCodec codec = null;
		for(String name : backupCodecs) {
			try {
				codec = MediaCodec.createByCodecName(name);
				break;
			} catch (Exception e) {
				Log.e("jalsator", "Backup codec " + name + " creation error: " + e.toString());
			}
		}
		// Throws when no codec of the type could be created, so no caller keeps a null codec.
		if (codec == null) {
			throw new Exception("no codec of type " + type + " could be created");
		}
		return codec;
    }
      
    /**
     * Acts only after a successful initialization. It stops and releases the current codec, then
     * creates and configures a new one with the current _format. Before initialization nothing
     * happens, because lazy initialization will use _format anyway. Creation failures become a
     * RuntimeException thrown to the caller.
     */
    private void reinitializeCodecIfNecessary() {
    	if (_initialized) {
    		try {
        		_codec.stop();
        		_codec.release();
    		} catch (IllegalStateException e) {
    			Log.e(LOG_TAG, "codec is already released? " + e.toString());
    		}
    		try {
        		_codec = createCodecByType(_codecType, _isEncoder);
        		initializeCodec();
        	} catch (Exception e) {
        		throw new RuntimeException("Couldn't instantiate codec: " + e);
        	}
    	}
    }

    /**
     * Called at the start of every append and pull. While initialization keeps failing,
     * _initialized stays false, so each call tries again.
     */
    private void tryInitializeIfNot() {    	
    	if (! _initialized) {
    		this.initializeCodec();
    	}
    }

    /**
     * Runs on the thread MediaCodec uses for callbacks. signalAll wakes waiters in
     * appendInputImpl, pullOutputImpl and closeInputImpl.
     */
    private void asyncOnInputBufferAvailable(MediaCodec codec, int index) {
    	_bufLock.lock();
    	_inputBuffersAvail.add(index);
    	_bufCond.signalAll();
    	_bufLock.unlock();
    }

    private void asyncOnOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
		// Config output is copied into _magicCookie and released at once, never queued, so
		// pullOutput never returns it as stream data.
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			_magicCookie = new byte[info.size];
			try {
				ByteBuffer buffer = codec.getOutputBuffer(index);
				buffer.get(_magicCookie);
				codec.releaseOutputBuffer(index, false); 
			} catch(Exception e) {
				Log.w(LOG_TAG, "Exception ignored! Cannot get output buffer: " + e);
	    	}    		
    	} else {
	    	_bufLock.lock();
	    	_outputBuffersAvail.add(new OutputBufferEntry(index, info));
	    	_bufCond.signalAll();
	    	_bufLock.unlock();
    	}
    }

    private void asyncOnOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    	try {
        	// Only decoders track output rate and channels; an encoder's format change changes
        	// nothing.
        	if (!_isEncoder) {
    			_sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    			_channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    			try {
    				// The channel mask is optional: if the key is missing or unreadable, it is 0.
    				_channelMask = format.containsKey(MediaFormat.KEY_CHANNEL_MASK) ?
    						format.getInteger(MediaFormat.KEY_CHANNEL_MASK) : 0;
    			} catch (Exception ee) {
    				_channelMask = 0;
    			}
    			_bufLock.lock();
    			_pendingFormatChange = true;
    			_bufCond.signalAll();
        		_bufLock.unlock();
        	}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Exception ignored! Cannot get output format: " + e);
    		// Unlocks only when the exception came after the lock was taken.
    		if (_bufLock.isHeldByCurrentThread()) {
    			_bufLock.unlock();
    		}
    	}    		
    }

    /**
     * Waiters woken with _erroredOut set and an empty queue return kException or stop waiting.
     * Only a later initializeCodec clears the flag.
     */
    private void asyncOnError(MediaCodec codec, MediaCodec.CodecException e) {
    	Log.e(LOG_TAG, "asyncOn Error:: Codec " + codec.getName() + " error: " + e.toString());
    	_bufLock.lock();
       	_erroredOut = true;
       	_bufCond.signalAll();
       	_bufLock.unlock();
    }
    
    /**
     * Order matters in asynchronous mode. The callback must be set before configure(), and the
     * lock and fresh queues must exist before start(), because callbacks can arrive as soon as
     * start runs. Any failure returns early. Only reaching the end sets _initialized true and
     * clears _done and _erroredOut.
     */
    private void initializeCodec() {
    	// A partly read output buffer belongs to the previous session.
    	_currentBuffer = null;
    	if (_useAsyncAPI) {
    		try {
		    	_codec.setCallback(new MediaCodec.Callback() {
		    		// when an input buffer is available to receive data
		    		@Override
		    		public void onInputBufferAvailable(MediaCodec codec, int index) {
		    			OMSimpleCodec.this.asyncOnInputBufferAvailable(codec, index);
		    		}
		    		@Override
		    		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
		    			OMSimpleCodec.this.asyncOnOutputBufferAvailable(codec, index, info);
		    		}
		    		@Override
		    		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
		    			OMSimpleCodec.this.asyncOnOutputFormatChanged(codec, format);
		    		}
		    		// when something unexpected happens in the codec itself
		    		@Override
		    		public void onError(MediaCodec codec, MediaCodec.CodecException e) {
		    			OMSimpleCodec.this.asyncOnError(codec, e);
		    		}
		    	});    			
    		} catch (Throwable t) {
    			Log.w("jalsator","Exception in MediaCodec.setCallback()?! Something is really wrong on Android. " + t.toString());
    			_initialized = false;
    			return;
    		}
    	}
    	
    	try {
    		_codec.configure(_format, null, null, (_isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE: 0));    		
    	} catch (Exception e) {
    		Log.w("jalsator", "codec configure() failed " + e.toString());
    		return;
    	}
    	
    	if (_useAsyncAPI) {
    		if (_bufLock == null) {
    			_bufLock = new ReentrantLock();
    			_bufCond = _bufLock.newCondition();
    		}
        	_bufLock.lock();
        	// New queues drop indices from an earlier codec instance, whose buffers no longer
        	// belong to this codec.
        	_inputBuffersAvail = new LinkedList<Integer>();
        	_outputBuffersAvail = new LinkedList<OutputBufferEntry>();
    		_bufLock.unlock();
         	try {
         		_codec.start();
         	} catch (Exception e) {
         		Log.w("jalsator", "start causes exception " + e.toString());
         		return;
         	}        	
    	} else {
    		try {
    			_codec.start();
    		} catch (Exception e) {
    			Log.w("jalsator", "start causes exception " + e.toString());
    			return;
    		}        	
        	
        	// Synchronous mode fetches the buffer arrays after start. pullOutputImpl refreshes the
        	// output array on INFO_OUTPUT_BUFFERS_CHANGED.
        	_inputBuffers = _codec.getInputBuffers();
        	_outputBuffers = _codec.getOutputBuffers();

        	_info = new MediaCodec.BufferInfo();
    	}
    	
    	_initialized = true;
    	_done = false;
    	_erroredOut = false;
    }
    
	// map from codec ID to codec object
	private static HashMap<Long, OMSimpleCodec> codecMap = new HashMap<Long, OMSimpleCodec>();
    /**
     * IDs start at 0, only increase, and are never reused, even after removeCodec. The registry
     * accessors synchronize on the class, so ID issue and map updates are consistent across
     * threads.
     */
    private static long nextCodecID = 0;
    private static int firstEmptyIndex = 0;

    static private synchronized OMSimpleCodec getCodec(long codecID) {
    	return codecMap.get(Long.valueOf(codecID));        	
    }

    static private synchronized long addCodec(OMSimpleCodec codec) {
    	long id = nextCodecID++;
    	codecMap.put(Long.valueOf(id), codec);
    	return id;
    }
	
    static private synchronized void removeCodec(long codecID) {
    	codecMap.remove(Long.valueOf(codecID));
    }
	
	/**
	 * Returns an ID of 0 or more, or -1 when the type is unsupported or no codec could be created.
	 */
	public static long createCodec(String codecType, int sampleRate, int channelCount, int bytesPerSample, boolean isEncoder) {
        try {
			OMSimpleCodec codec = new OMSimpleCodec(codecType, sampleRate, channelCount, bytesPerSample, isEncoder);
			return addCodec(codec);
        } catch (RuntimeException e) {
            e.printStackTrace();
			return -1;
        }
	}

    /**
     * Builds a log prefix from the thread ID, role, codec ID and nextCodecID, which is the number
     * of IDs issued so far.
     */
    private static String enc_or_dec(long codecID) {
    	OMSimpleCodec codec = getCodec(codecID);
        return (codec == null) ? "[invalid codec ID]: " :
        		("[Thread-" + Thread.currentThread().getId() + "]:: [" + (codec._isEncoder ? "encoder" : "decoder") + "_" +
        				codecID + " / " + nextCodecID + "]: ");
    }

	/**
	 * An unknown ID returns 0 bytes written, not an error code.
	 */
	public static int appendInput(long codecID, byte[] data, int offset, int len, long presentationTimeUs, long initialTimeoutUs, int maxRetries) {
    	OMSimpleCodec codec = getCodec(codecID);
		return (codec == null) ? 0 : codec.appendInputImpl(codecID, data, offset, len, presentationTimeUs, initialTimeoutUs, maxRetries);
	}
	
    /**
     * Spreads data over as many input buffers as it needs and gives each buffer the same
     * presentationTimeUs. Example: len 10000 with buffers of capacity 4096 queues 4096, 4096 and
     * 1808 bytes and returns 10000. It returns the number of bytes queued, or a negative status.
     */
    private int appendInputImpl(long codecID, byte[] data, int offset, int len, long presentationTimeUs, long initialTimeoutUs, int maxRetries) {
    	int total = 0;
    	int index;
    	ByteBuffer inBuf;
    	
    	tryInitializeIfNot();
    	if (! _initialized) {
    		return kException;
    	}
    	
    	try {
		    while (len > 0) {
		    	if (_useAsyncAPI) {
		           	_bufLock.lock();
		           	// One 800 ms budget covers the whole wait for this buffer. awaitNanos returns
		           	// the time left, so early wakeups shrink the budget rather than restart it.
		           	long nanosLeft = kBailOutMS * 1000000;
		           	while (_inputBuffersAvail.isEmpty() && !_erroredOut) {
		           		try {
		           			if (nanosLeft <= 0) {  // bail out
		                    	_bufLock.unlock();
		           				Log.d(LOG_TAG, enc_or_dec(codecID) + " append input from codec timed out after " + kBailOutMS + " msec. Android MediaCodec service is not accepting inputs? Bail out!");
		                    	return kBailOut;
		           			}
			           		nanosLeft = _bufCond.awaitNanos(nanosLeft);
						} catch (Throwable e) {
							Log.w("jalsator",  enc_or_dec(codecID) + "Exception in await(). Thread is interrupted? " + e.toString());
						}
		           	}
		           	// The wait loop leaves with an empty queue only when _erroredOut is set.
		           	if (_inputBuffersAvail.isEmpty()) {
                    	_bufLock.unlock();
                    	Log.d(LOG_TAG, enc_or_dec(codecID) +  "Errored out! Codec need to be reset!");
                    	return kException;
		           	}
		           	index = _inputBuffersAvail.removeFirst();
		           	_bufLock.unlock();
		           	inBuf = _codec.getInputBuffer(index);
		    	} else {
		    		// On a timeout it doubles the timeout and retries while maxRetries lasts. The
		    		// count is shared by the whole call. Example: 1000 us with maxRetries 2 tries
		    		// at 1000, 2000 and 4000 us, then returns the bytes already queued, which may
		    		// be 0.
		    		index = _codec.dequeueInputBuffer(initialTimeoutUs);
			    	if (index < 0) {
	                    Log.e(LOG_TAG, "Timed out! Couldn't get input buffer.");
	                    if (maxRetries-- > 0) {
	                    	initialTimeoutUs *= 2;
	                        continue;
	                    } else {
	                    	return total;  // return what we have
	                    }
		            }
		    		inBuf = _inputBuffers[index];
		    	}
		    	
		    	// clear() resets position and limit, so the whole capacity is open for writing.
		    	inBuf.clear();

		    	int bytes = Math.min(len, inBuf.remaining());
		    	inBuf.put(data, offset, bytes);
		        _codec.queueInputBuffer(index, 0, bytes, presentationTimeUs, 0);
		        len -= bytes;
		        offset += bytes;
		        total += bytes;	        
		        if (DEBUG) {
		        	Log.d(LOG_TAG, enc_or_dec(codecID) + bytes + " bytes written to codec");
		        }		        
	        }    		
		    
    	} catch(Throwable e) {
    		Log.e(LOG_TAG, enc_or_dec(codecID) + "Exception appending input:");
    		dumpThrowable(e);
    		// An exception can come while the lock is held, for example from getInputBuffer; it is
    		// released here so callbacks are not blocked.
    		if (_useAsyncAPI && _bufLock.isHeldByCurrentThread()) {
    			_bufLock.unlock();
    		}
    		return kException;
    	}
    	
        return total;
	}

	/**
	 * Meaningful only in asynchronous mode, and false otherwise. It is true when no output is
	 * queued but at least one input buffer is free, meaning more input can be fed before pulling.
	 */
	public static boolean hasInputSpaceButNoOutput(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
		boolean retval = false;
	   	if ((codec != null) && codec._initialized && codec._useAsyncAPI) {
       		codec._bufLock.lock();
       		if (codec._outputBuffersAvail.size() == 0) {
       			retval = codec._inputBuffersAvail.size() > 0;
       		}
       		codec._bufLock.unlock();
       	}
	   	return retval;
	}
	
	/**
	 * Returns 0 until initialized. For decoders the value follows output format changes.
	 */
	public static int getOutputChannelCount(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
        return (codec == null || !codec._initialized) ? 0 : codec._channelCount;
	}

	public static int getOutputSampleRate(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
        return (codec == null || !codec._initialized) ? 0 : codec._sampleRate;
	}

	public static int getOutputChannelMask(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
        return (codec == null || !codec._initialized) ? 0 : codec._channelMask;
	}

	/**
	 * An unknown ID returns 0, not an error code.
	 */
	public static int pullOutput(long codecID, byte[] data, int offset, int len, long initialTimeoutUs, int maxRetries) {
    	OMSimpleCodec codec = getCodec(codecID);
		return (codec == null) ? 0 : codec.pullOutputImpl(codecID, data, offset, len, initialTimeoutUs, maxRetries);
	}

	/**
	 * Copies up to len bytes from one or more output buffers. A decoder keeps copying until len is
	 * used up, the stream is done, or no output is ready; an encoder stops after its first copy.
	 * It returns a byte count or kFormatChanged, kEOS, kNeedMoreInput or kException.
	 */
	private int pullOutputImpl(long codecID, byte[] data, int offset, int len, long initialTimeoutUs, int maxRetries) {
    	tryInitializeIfNot();
    	if (! _initialized) {
    		return kException;
    	}
		int total = 0;
		boolean timeout = false;
		try {
			outer:
			while(!_done && len > 0) {
				if (_currentBuffer == null) {
					int index;
					ByteBuffer outBuf;
					while(true) {
			           	if (_useAsyncAPI) {
			           		_bufLock.lock();
			           		// timeoutMS is the 50 ms deadline for short waits, and startTimeMS is
			           		// the base for the 800 ms stall check.
			           		long nowMS = System.currentTimeMillis();
			           		long timeoutMS  = nowMS + kMaxAsyncDelayMS;
			           		long startTimeMS = nowMS;
			           		// Waits under _bufLock for output, an error or a format change. If the
			           		// codec already holds free input buffers and input is still open, the
			           		// wait ends after kMaxAsyncDelayMS (50 ms) so the caller can feed more.
			           		// Otherwise it blocks up to kBailOutMS (800 ms) and then marks the stream
			           		// done.
			           		while(_outputBuffersAvail.isEmpty() && !_erroredOut && !_pendingFormatChange) {
			           			nowMS = System.currentTimeMillis();
		   						// Once the short deadline has passed, it flags a timeout and stops
		   						// waiting.
		   						long nanosLeft = (timeoutMS - nowMS) * 1000000;
			           			if (nanosLeft < 0) { // timed out!
			           				timeout = true;
			           				break;
			           			}
			           			try {
			           				if (!_closeInput && !_inputBuffersAvail.isEmpty()) { // fed some input, wait up to kMaxAsyncDelayMS
			           					_bufCond.awaitNanos(nanosLeft);
			           					continue;
			           				}
			           				// hasn't fed anything yet. block for longer time
			           				nanosLeft = kBailOutMS * 1000000;
			           				nanosLeft = _bufCond.awaitNanos(nanosLeft);
	
			           				nowMS = System.currentTimeMillis();
			           				long elapsedMS = nowMS - startTimeMS;
			           				if (elapsedMS >= kBailOutMS) {
			           					Log.d(LOG_TAG, enc_or_dec(codecID) + " pulling output from codec timed out after " + elapsedMS + " msec. Bail out!");
			           					timeout = true;
			           					_done = true;  // we have to give up, to prevent further query after stalling that long.
			           					break;
			           				}
			           				// A wakeup that frees input but brings no output ends the
			           				// wait, so the caller can feed more input.
			           				if (!_closeInput && _outputBuffersAvail.isEmpty() && !_inputBuffersAvail.isEmpty()) {
			           					break;
			           				}
								} catch (Throwable e) {
									Log.w("jalsator", enc_or_dec(codecID) + "Exception in awaitNanos. Thread is interrupted? " + e.toString());	
								}
			           		}
			           		if (_pendingFormatChange) {
			           			// Bytes already copied in this call are returned first and the
			           			// change is kept for the next call.
			           			_pendingFormatChange = (total > 0);
			               		_bufLock.unlock();
			        			return (total > 0) ? total : kFormatChanged;
			        		}
			           		// No output after the wait. If input is closed and the stream is
			           		// neither done nor errored, it locks and waits again, since the end
			           		// may still come. Otherwise the call returns what it has copied.
			           		if (_outputBuffersAvail.isEmpty()) {
			           			_bufLock.unlock();
			           			if (_closeInput && !_done && !_erroredOut) {  // if input is closed we don't give up until hitting the end or an error
			           				continue;
			           			}
				           		if (timeout) { 
				           			Log.d(LOG_TAG, enc_or_dec(codecID) + "Timeout in produceOutput, waited " + (System.currentTimeMillis() - startTimeMS) + "ms.");		           			
				           		}
			           			break outer;
			           		}
		    	        	// _info is replaced with this buffer's info, so the end-of-stream
		    	        	// check after copying reads the right flags.
		    	        	OutputBufferEntry entry = _outputBuffersAvail.removeFirst();
		    	        	_bufLock.unlock();
		    	        	index = entry.bufNum;
		    	        	_info = entry.info;
		    	        	outBuf = _codec.getOutputBuffer(index);
			           	} else {
			                // Same doubling retry as appendInputImpl, with maxRetries shared
			                // across the whole call.
			                index = _codec.dequeueOutputBuffer(_info, initialTimeoutUs);
			                if (index < 0) {  
			            		switch (index) {
			            		case MediaCodec.INFO_TRY_AGAIN_LATER:
		                            if (maxRetries-- > 0) {
					                	initialTimeoutUs *= 2;
		                                continue;
		                            }
			            			timeout = true;
			            			break outer;
			            		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			            			// Indices returned from here on refer to the new array.
			            			_outputBuffers = _codec.getOutputBuffers();
			            			continue;
			            		case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			            			{
			            				MediaFormat fmt = _codec.getOutputFormat();
			            				// An encoder ignores the change and keeps dequeuing.
			            				if (_isEncoder) {
			            					continue;
			            				} else {
			            					// The channel mask is not updated on this path.
			            					_sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			            					_channelCount = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);            			
			            					return kFormatChanged;
			            				}
			            			}
			            		default:
			            			// Any other negative code ends the pull.
			            			break outer;
			            		}                		                		
			                }
			                outBuf = _outputBuffers[index];
			                // A config buffer is captured into _magicCookie as on the callback
			                // path and released. continue outer fetches the next buffer.
			                if ((_info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			                	_magicCookie = new byte[_info.size];
			        			outBuf.get(_magicCookie);
				                _codec.releaseOutputBuffer(index, false); 
				    			continue outer;
			                }
			           	}
			           	break;
					}
	    			// Position and limit restrict reads to the valid payload, from _info.offset to
	    			// _info.offset + _info.size.
	    			outBuf.position(_info.offset);
	    			outBuf.limit(_info.offset + _info.size);
              	
	    			// An end-of-stream buffer with no payload marks the stream done at once. One
	    			// with data is drained first, and _done is set when its last byte is copied.
	    			if ((_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                		Log.w(LOG_TAG, enc_or_dec(codecID) + "@[" + System.currentTimeMillis() + "]: " +
                				"end_of_stream" + index + "; _info[offset, size] = [" + _info.offset + ", " + _info.size + "]. outBuffer.remaining() = " + outBuf.remaining());
                		if (outBuf.remaining() == 0) {
                			_done = true;
    			    		continue;
    					}
        			}
	    			_currentBufferIndex = index;
	    			_currentBuffer = outBuf;
	    			continue;
				}
				// Example: with 3000 bytes left in the buffer and len 1024, it copies 1024 and
				// keeps the buffer, with 1976 remaining, for the next pass or call.
				int bytes = Math.min(len, _currentBuffer.remaining());
				_currentBuffer.get(data, offset, bytes);
				offset += bytes;
				len -= bytes;

				total += bytes;

		        // A fully drained buffer is handed back to the codec. If it carried end-of-stream,
		        // nothing more will follow.
		        if (_currentBuffer.remaining() == 0) {
		    		_currentBuffer.clear();
	    			_codec.releaseOutputBuffer(_currentBufferIndex, false);
	    			_currentBuffer = null;
	    			if ((_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	    				_done = true;
	        		}
				}
		        
		        if (_isEncoder) {
		        	break;  // encoder always pull in one frame
		        }
			}
			
			if (shouldNotAppendEOS() && timeout && _closeInput) {
				_done = true;
			}
			
		} 
		catch (Throwable e) {
			Log.e(LOG_TAG, enc_or_dec(codecID) + "Exception pulling output:");
			dumpThrowable(e);
    		if (_useAsyncAPI && _bufLock.isHeldByCurrentThread()) {
    			_bufLock.unlock();
    		}
			return kException;
		}

		// If nothing was copied, a finished stream gives kEOS (-101) and an unfinished one gives
		// kNeedMoreInput (-103).
		return ( total == 0 ? (_done ? kEOS : kNeedMoreInput) : total);
	}

	public static byte[] getMagicCookie(long codecID)
	{
		OMSimpleCodec codec = getCodec(codecID);
		// Returns the stored array itself. It stays null until a config buffer is seen or
		// setMagicCookie is called.
		return (codec == null) ? null : codec._magicCookie;
	}

	/**
	 * Copies the first len bytes of data and stores them as csd-0 in _format, with the ADTS flag
	 * when asked. len must not exceed data.length. If the codec is already running, it is
	 * recreated and reconfigured so the data applies; otherwise the data applies at first
	 * initialization.
	 */
	public static void setMagicCookie(long codecID, byte[] data, int len, boolean isADTS)
	{
		OMSimpleCodec codec = getCodec(codecID);
		if ((len <= 0) || (codec == null)) {
			Log.d(LOG_TAG,"invalid magic cookie or codec: len = " + len);
			return;
		}
		codec._magicCookie = new byte[len];
		System.arraycopy(data, 0, codec._magicCookie, 0, len);
		
		if (isADTS) {
			codec._format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
		}
		ByteBuffer bb = ByteBuffer.wrap(codec._magicCookie);
		codec._format.setByteBuffer("csd-0", bb);

		String s = String.format("csd-0 magic cookie size = %d", len);
		if (len >= 5)
			s += String.format(", first 5 bytes = %02x%02x%02x%02x%02x", codec._magicCookie[0], codec._magicCookie[1], codec._magicCookie[2], codec._magicCookie[3], codec._magicCookie[4]);
		else if (len >= 2)
			s += String.format(", first 2 bytes = %02x%02x", codec._magicCookie[0], codec._magicCookie[1]);
    	codec.reinitializeCodecIfNecessary();
	}

	public static int getBitRate(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
		// Reads the bit rate held in _format, the value configured, not one reported by the codec.
		return (codec == null) ? 0 : codec._format.getInteger(MediaFormat.KEY_BIT_RATE);
	}

	/**
	 * Changes only _format. The codec uses the new bit rate at its next configure: lazy
	 * initialization, reset, or reinitialization from setMagicCookie.
	 */
	public static void setBitRate(long codecID, int bitRate) {
		OMSimpleCodec codec = getCodec(codecID);
		if (codec != null) {
			codec._format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		}
	}

	public static boolean isFinished(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
		// Reflects _done: set after end-of-stream output is consumed or after an 800 ms output
		// stall.
		return (codec == null) ? false : codec._done;
	}

	public static void reset(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
		if (codec != null) {
			codec.resetImpl(codecID);
		}
	}

	/**
	 * On API 21 and later, stop() and reset() return the same codec to its uninitialized state.
	 * initializeCodec then sets the callback again and configures and starts it with the current
	 * _format. Older versions release and recreate the codec. The queues are emptied first so no
	 * index from before the reset is used.
	 */
	private void resetImpl(long codecID) {
		_closeInput = false;
       	if (_initialized && _useAsyncAPI) {
       		_bufLock.lock();
           	_inputBuffersAvail.clear();
           	_outputBuffersAvail.clear();
       		_bufLock.unlock();
       	}
       	int apiLevel = Build.VERSION.SDK_INT;
       	if(apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
    	   	try {
    	   		_codec.stop();
    	   		_codec.reset();
    	   	} catch(IllegalStateException e) {
    	   		// CodecException extends IllegalStateException. Any other IllegalStateException is
    	   		// treated as the codec being released.
    	   		if(e instanceof MediaCodec.CodecException) {
    	   			MediaCodec.CodecException ee = (MediaCodec.CodecException) e;
    	   			Log.w(LOG_TAG, enc_or_dec(codecID) +  "Codec exception during reset!" + ee.toString() + 
    	   					(apiLevel >= Build.VERSION_CODES.M ? ("; ErrorCode = " + ee.getErrorCode()) : "") +
        	   				"; isRecoverable = " + ee.isRecoverable() +
        	   				"; isTransient = " + ee.isTransient() + 
        	   				"; diagnostic info = " + ee.getDiagnosticInfo());
    	   			return;
    	   		} else {
    	   			// the Codec is in released state; absolutely cannot be revived.
    	   			Log.w(LOG_TAG, enc_or_dec(codecID) +  "Codec is in Released state. Cannot be reset!");
    	   			return;
    	   		}
    	   	}
    	   		
    	   	initializeCodec();
        } else {
    	   	reinitializeCodecIfNecessary();
        }
       	// Reached only when the reset did not throw; a change seen before the reset is not
       	// reported.
       	_pendingFormatChange = false;
	}

    /**
     * Drops every buffer the codec holds and the partly read output buffer. It does not clear
     * _done, _closeInput or _erroredOut.
     */
    public static void flush(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
    	if ((codec == null) || !codec._initialized){
    		return;
    	}
       	try {
			codec._codec.flush();
			// Flushing takes back every buffer; in asynchronous mode the codec resumes only on start().
			codec._currentBuffer = null;
			if (codec._useAsyncAPI) {
				codec._bufLock.lock();
				codec._inputBuffersAvail.clear();
				codec._outputBuffersAvail.clear();
				codec._bufLock.unlock();
				codec._codec.start();
			}
		} catch (Exception e) {
    		Log.e(LOG_TAG, enc_or_dec(codecID) + "flush() exception " + e.toString());
		}        	
    }
    
    /**
     * Returns 0 for an unknown or uninitialized codec.
     */
    public static int closeInput(long codecID) {
    	OMSimpleCodec codec = getCodec(codecID);
    	return (codec == null || !codec._initialized) ? 0 : codec.closeInputImpl(codecID);
    }

    private boolean shouldNotAppendEOS() {
    	// True only for one device model string on API 18 (Jelly Bean MR2) or lower.
    	return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) && Build.MODEL.equals("SCH-I605");
    }
    
    /**
     * Queues an empty buffer carrying BUFFER_FLAG_END_OF_STREAM. On success, _closeInput makes
     * pullOutput keep waiting until the codec reports the end or an error, or stalls for kBailOutMS.
     */
    private int closeInputImpl(long codecID) {
    	int index;
    	
    	// on this particular device model no EOS is queued
    	if (shouldNotAppendEOS()) {
    		return 0;
    	}
    	
    	if (_useAsyncAPI) {
           	_bufLock.lock();
           	// Same 800 ms budget as appendInputImpl, but an interrupted wait here returns
           	// kException instead of waiting again.
           	long nanosLeft = kBailOutMS * 1000000;
           	while (_inputBuffersAvail.isEmpty() && !_erroredOut) {
           		try {
           			if (nanosLeft <= 0) {  // bail out
                    	_bufLock.unlock();
           				Log.d(LOG_TAG, enc_or_dec(codecID) + " close input from codec timed out after " + kBailOutMS + " msec. Android MediaCodec service is not accepting inputs? Bail out!");
                    	return kBailOut;
           			}
	           		nanosLeft = _bufCond.awaitNanos(nanosLeft);
				} catch (Throwable e) {
					Log.w("jalsator", enc_or_dec(codecID) + "Exception in await. Thread is interrupted? " + e.toString());	
					if (_bufLock.isHeldByCurrentThread()) {
						_bufLock.unlock();
					}
					return kException;
				}
           	}
           	if (_inputBuffersAvail.isEmpty()) {
            	_bufLock.unlock();
               	Log.d(LOG_TAG, enc_or_dec(codecID) + "Error in waiting input buffer available. Codec need to be reset!");
               	return kException;
           	}
           	index = _inputBuffersAvail.removeFirst();
           	_bufLock.unlock();
    	} else {
           	try {
				// A timeout of -1 waits with no limit for a free input buffer.
				index = _codec.dequeueInputBuffer(-1);
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof MediaCodec.CodecException) {
	    			MediaCodec.CodecException ee = (MediaCodec.CodecException) e;
	    			Log.w("jalsator",enc_or_dec(codecID) + "Codec exception during dequeueInputBuffer!" + ee.toString() + 
	    					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ("; ErrorCode = " + ee.getErrorCode()) : "") +
        	   				"; isRecoverable = " + ee.isRecoverable() +
        	   				"; isTransient = " + ee.isTransient() + 
        	   				"; diagnostic info = " + ee.getDiagnosticInfo());
				} else {
	    			Log.e(LOG_TAG, enc_or_dec(codecID) + "Codec is not in Executing state. Cannot dequeue input buffer!");
				}
				return kException;
			}
    	}
		if (index < 0) {
			Log.e(LOG_TAG, enc_or_dec(codecID) + "Couldn't close decoder " + codecID);
			return kTimeout;  // timed out
		} else {
	      	try {
	        	// An empty buffer: offset 0, size 0, time 0, carrying only the end-of-stream flag.
	        	_codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            	// Set only after the end-of-stream buffer has been queued.
            	_closeInput = true;
			} catch (IllegalStateException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof MediaCodec.CodecException) {
	    			MediaCodec.CodecException ee = (MediaCodec.CodecException) e;
	    			Log.w("jalsator", enc_or_dec(codecID) + "Codec exception during queueInputBuffer!" + ee.toString() + 
	    					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ("; ErrorCode = " + ee.getErrorCode()) : "") +
        	   				"; isRecoverable = " + ee.isRecoverable() +
        	   				"; isTransient = " + ee.isTransient() + 
        	   				"; diagnostic info = " + ee.getDiagnosticInfo());
					return kException;
				} else {
	    			Log.e(LOG_TAG, enc_or_dec(codecID) + "Codec is not in Executing state. Cannot queue input buffer!");
					return kException;
				}
			}
	        return 0;
	    }
	}

	/**
	 * Stops and releases the codec, then removes the entry, so later calls with this ID find
	 * nothing and return their defaults. IDs are not reused.
	 */
	public static void destroyCodec(long codecID) {
		OMSimpleCodec codec = getCodec(codecID);
        if (codec != null) {
        	try {
                codec._codec.stop();
                codec._codec.release();
				
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "codec " + codecID + " is already released? " + e.toString());
			}
    		codec._codec = null;
	        removeCodec(codecID);
        }
	}    
}
