/*
 * A FrameLayout that hosts an invisible focusable child so the soft keyboard can be shown and
 * hidden for text editing kept in native code. showSoftInput replaces any child with a fresh
 * PseudoEditorView, stores the initial selection, focuses it and asks InputMethodManager to show
 * the keyboard; hideSoftInput hides it and drops the child. While the IME is bound, its
 * InputConnection forwards most editing and text queries to static native methods, and a few to
 * BaseInputConnection. Until showSoftInput runs, mEditorView is null and the update methods do
 * nothing except record selection. Every public entry point throws unless called on the looper of
 * OMApplication's main thread handler.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class OMCustomView extends FrameLayout {

	/**
	 * Static and non-final, so it can be switched at runtime; while false, LogKeyboard drops each
	 * message, though callers still build the message strings.
	 */
	private static boolean LOG_ENABLED = false;

	public OMCustomView(Context context) {
		super(context);
	}

	private void LogKeyboard(String log) {
		if (LOG_ENABLED)
			Log.i("jalsator", log);
	}

	// Relayouts the container only when the keyboard visibility actually changed
    private ResultReceiver mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // RESULT_SHOWN and RESULT_HIDDEN fall to the else branch; asking to show a keyboard
            // that is already up yields RESULT_UNCHANGED_SHOWN and no layout pass.
            if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
	            LogKeyboard("Keyboard visibility is not changed, dropping the requestLayout.");
            } else {
                // The receiver's Handler uses the main looper, so requestLayout runs on the UI
                // thread; with no container view the change is ignored.
                FrameLayout containerView = OMActivityLifecycleHandler.getContainerView();
                if (containerView != null) {
	                LogKeyboard("Keyboard visibility is changed, triggering requestLayout");
                    containerView.requestLayout();
                }
            }
        }
    };

	/**
	 * Draws nothing of its own; it exists to take focus and hand the IME an EditorInfo and an
	 * InputConnection. Being focusable in touch mode lets requestFocus succeed after the user has
	 * touched the screen.
	 */
	class PseudoEditorView extends View {

		public PseudoEditorView(Context context) {
			super(context);
			setFocusableInTouchMode(true);
		}

		/**
		 * Input type and IME options are copied into EditorInfo when the IME connects, so they
		 * must be set before the view gains focus, as showSoftInput does.
		 */
		private int mType;
		private int mImeOptions;

		public void setType(int type) {
			mType = type;
		}
		public int getType() {
			return mType;
		}
		public void setImeOptions(int imeOptions) {
			mImeOptions = imeOptions;
						
		}
		public int getImeOptions() {
			return mImeOptions;
		}
		
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// Key events reach OMInputHandler before the IME sees them; a true result consumes the
			// event.
			return OMInputHandler.dispatchKeyEvent(event, OMInputHandler.KEY_TYPE_KEY_PRE_IME);
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			outAttrs.inputType = mType;
			outAttrs.imeOptions = mImeOptions;
			// The selection comes from the outer view's fields, which updateSelection keeps
			// current, so a connection recreated by restartInput starts at the latest selection.
			outAttrs.initialSelStart = mInitialSelStart;
			outAttrs.initialSelEnd = mInitialSelEnd;

			// fullEditor is false, so the base class treats the view as a non-editor; the methods
			// not overridden below keep BaseInputConnection's default behaviour.
			return new BaseInputConnection(this, false) {

				@Override
				public boolean beginBatchEdit() {
					LogKeyboard("beginBatchEdit");
					// Each begin passes an offset of +1 with the batch flag set, and always
					// reports success to the IME.
					nativeOnInputConnectionChangeBatchNestingLevel(1, true, OMCustomView.this);
					return true;
				}

				// Android doc:
				// Default implementation calls clearMetaKeyState(states) on the
				// target of the connection, and returns that value.
				@Override
				public boolean clearMetaKeyStates(int states) {
					LogKeyboard("clearMetaKeyStates(" + states + ")");
					// Meta key state is handled by BaseInputConnection, not native code.
					return super.clearMetaKeyStates(states);
				}

				@Override
				public boolean commitCompletion(CompletionInfo text) {
					LogKeyboard("commitCompletion(label=" + text.getLabel() + ", text=" + text.getText() + ", position=" + text.getPosition() + ", id=" + text.getId() + ")");
					// Completions and corrections go to the base implementation; only logging is
					// added.
					return super.commitCompletion(text);
				}

				@Override
				public boolean commitCorrection(CorrectionInfo correctionInfo) {
					LogKeyboard("commitCorrection(" +
							     "oldText=" + correctionInfo.getOldText() + ", " +
							     "newText=" + correctionInfo.getNewText() + ", " +
							     "offset=" + correctionInfo.getOffset() +
							     ")");
					return super.commitCorrection(correctionInfo);
				}

				@Override
				public boolean commitText(CharSequence text, int newCursorPosition) {
					LogKeyboard("commitText(" + text + ", " + newCursorPosition + ")");
					// Native code takes a String, so toString discards any spans on the IME's
					// text; null is passed on as null.
					return nativeOnInputConnectionCommitText((text == null)? null : text.toString(), newCursorPosition);
				}

				@Override
				public boolean deleteSurroundingText(int beforeLength, int afterLength) {
					LogKeyboard("deleteSurroundingText(" + beforeLength + ", " + afterLength + ")");
					// Lengths are passed as given; native code decides how to clamp them against
					// the text.
					return nativeOnInputConnectionDeleteSurroundingText(beforeLength, afterLength);
				}

				@Override
				public boolean endBatchEdit() {
					LogKeyboard("endBatchEdit");
					// Passes -1 and returns true only when the native call returns a positive
					// number, so a result of 1 gives true and 0 gives false.
					return nativeOnInputConnectionChangeBatchNestingLevel(-1, false, OMCustomView.this) > 0;
				}

				@Override
				public boolean finishComposingText() {
					LogKeyboard("finishComposingText");
					// Ends composition in native code, which keeps the composing region.
					return nativeOnInputConnectionFinishComposing();
				}

				@Override
				public int getCursorCapsMode(int reqModes) {
					LogKeyboard("getCursorCapsMode(" + reqModes + ")");
					// The IME's requested caps modes go to native code, which decides which modes
					// apply at the cursor.
					int result = nativeOnInputConnectionGetCursorCapsMode(reqModes);
					LogKeyboard("return value of getCursorCapsMode: " + result);
					return result;
				}
				
				@Override
				public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
					LogKeyboard("getExtractedText([" +
							     "flags=" + request.flags + ", " +
							     "hintMaxChars=" + request.hintMaxChars + ", " +
							     "hintMaxLines=" + request.hintMaxLines + ", " +
							     "token=" + request.token +
							     "], " + flags + ")");
					// The request and flags go straight to native code, which builds the
					// ExtractedText returned to the IME.
					return nativeOnInputConnectionGetExtractedText(request, flags);
				}

				@Override
				public CharSequence getSelectedText(int flags) {
					LogKeyboard("getSelectedText(" + flags + ")");
					// Native code returns a String, which is returned as the CharSequence the IME
					// expects.
					CharSequence result = nativeOnInputConnectionGetSelectedText(flags);
					LogKeyboard("return value for getSelectedText: " + result);
					return result;
				}
				
				@Override
				public CharSequence getTextAfterCursor(int length, int flags) {
					LogKeyboard("getTextAfterCursor(" + length + ", " + flags + ")");
					// Both surrounding-text queries are answered from native state, not from any
					// Android Editable.
					CharSequence result = nativeOnInputConnectionGetTextAfterCursor(length, flags);
					LogKeyboard("return value for getTextAfterCursor: " + result);
					return result;
				}

				@Override
				public CharSequence getTextBeforeCursor(int length, int flags) {
					LogKeyboard("getTextBeforeCursor(" + length + ", " + flags + ")");
					CharSequence result = nativeOnInputConnectionGetTextBeforeCursor(length, flags);
					LogKeyboard("return value for getTextBeforeCursor: " + result);
					return result;
				}

				@Override
				public boolean performContextMenuAction(int id) {
					LogKeyboard("performContextMenuAction(" + id + ")");
					// Context menu actions such as cut, copy or paste are resolved by native code.
					boolean result = nativeOnInputConnectionPerformContextMenuAction(id);
					LogKeyboard("return value for performContextMenuAction: " + result);
					return result;
				}

				@Override
				public boolean performEditorAction(int actionCode) {
					LogKeyboard("performEditorAction(" + actionCode + ")");
					// Editor actions such as Done or Search arrive as the IME's action code and go
					// to native code.
					return nativeOnInputConnectionPerformEditorAction(actionCode);
				}

				@Override
				public boolean sendKeyEvent(KeyEvent event) {
					LogKeyboard("sendKeyEvent(" + event + ")");
					// Key events use BaseInputConnection's own delivery path rather than a native
					// call.
					return super.sendKeyEvent(event);
				}

				@Override
				public boolean setComposingRegion(int start, int end) {
					LogKeyboard("setComposingRegion(" + start + ", " + end + ")");
					return nativeOnInputConnectionSetComposingRegion(start, end);
				}

				@Override
				public boolean setComposingText(CharSequence text, int newCursorPosition) {
					LogKeyboard("setComposingText(" + text + ", " + newCursorPosition + ")");
					// Composing text is converted like committed text: spans dropped, null passed
					// through.
					return nativeOnInputConnectionSetComposingText((text == null)? null : text.toString(), newCursorPosition);
				}

				@Override
				public boolean setSelection(int start, int end) {
					LogKeyboard("setSelection(" + start + ", " + end + ")");
					return nativeOnInputConnectionSetSelection(start, end);
				}
			};
		}
	}

	/**
	 * The one current child; null while no keyboard session is open.
	 */
	private PseudoEditorView mEditorView;

	/**
	 * Selection reported in EditorInfo when the IME creates a connection.
	 */
	private int mInitialSelStart;
	private int mInitialSelEnd;

	/**
	 * Static natives receive no view reference, so native code keeps its own editor state; only
	 * the batch-level call gets this view.
	 */
	private static native int nativeOnInputConnectionChangeBatchNestingLevel(int off, boolean isBatch, OMCustomView view);
	private static native boolean nativeOnInputConnectionCommitText(String text, int newCursorPosition);
	private static native boolean nativeOnInputConnectionDeleteSurroundingText(int beforeLength, int afterLength);
	private static native boolean nativeOnInputConnectionFinishComposing();
	private static native int nativeOnInputConnectionGetCursorCapsMode(int reqModes);
	private static native ExtractedText nativeOnInputConnectionGetExtractedText(ExtractedTextRequest request, int flags);
	private static native String nativeOnInputConnectionGetSelectedText(int flags);
	private static native String nativeOnInputConnectionGetTextAfterCursor(int length, int flags);
	private static native String nativeOnInputConnectionGetTextBeforeCursor(int length, int flags);
	private static native boolean nativeOnInputConnectionPerformContextMenuAction(int id);
	private static native boolean nativeOnInputConnectionPerformEditorAction(int actionCode);
	private static native boolean nativeOnInputConnectionSetComposingRegion(int start, int end);
	private static native boolean nativeOnInputConnectionSetComposingText(String text, int newCursorPosition);
	private static native boolean nativeOnInputConnectionSetSelection(int start, int end);
	
	/**
	 * Fields are set before the view is added and focused because the IME reads them in
	 * onCreateInputConnection; removeAllViews ensures the old editor is not left behind as a
	 * second child.
	 */
	public void showSoftInput(int type, int imeOptions, int initialSelStart, int initialSelEnd) {
		if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper())
			throw new IllegalStateException("showSoftInput must be called on the main thread");
		LogKeyboard("showSoftInput(" + type + ", " + imeOptions + ", " + initialSelStart + ", " + initialSelEnd + ")");
		mInitialSelStart = initialSelStart;
		mInitialSelEnd = initialSelEnd;
		removeAllViews();
		mEditorView = new PseudoEditorView(getContext());
		mEditorView.setType(type);
		mEditorView.setImeOptions(imeOptions);
		addView(mEditorView);
		// The view must hold focus before showSoftInput, since InputMethodManager serves the
		// focused view.
		mEditorView.requestFocus();
		InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 request a plain show; the outcome arrives at mResultReceiver, which relayouts
		// only on a real visibility change.
		mgr.showSoftInput(mEditorView, 0, mResultReceiver);
	}

	public void hideSoftInput() {
		if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper())
			throw new IllegalStateException("hideSoftInput must be called on the main thread");
		LogKeyboard("hideSoftInput()");
		if (mEditorView!=null)
		{
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The window token is read before removeAllViews, since a detached view has no token.
			mgr.hideSoftInputFromWindow(mEditorView.getWindowToken(), 0, mResultReceiver);
		}
		mEditorView = null;
		removeAllViews();
	}

	public void updateSelection(int selStart, int selEnd, int candidateStart, int candidateEnd) {
		if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper())
			throw new IllegalStateException("updateSelection must be called on the main thread");
		LogKeyboard("updateSelection(" + selStart + "," + selEnd + "," + candidateStart + "," + candidateEnd + ")");
		// Recorded even with no editor, so a later connection on the current editor starts from
		// this selection.
		mInitialSelStart = selStart;
		mInitialSelEnd = selEnd;
		if (mEditorView != null) {
			LogKeyboard("updateSelection actually is working");
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Tells the IME about the new selection and composing range so it stays in step with
			// native edits.
			mgr.updateSelection(mEditorView, selStart, selEnd, candidateStart, candidateEnd);
		}
	}

	public void updateExtractedText(int token, ExtractedText text) {
		if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper())
			throw new IllegalStateException("updateExtractedText must be called on the main thread");
		LogKeyboard("updateExtractedText(" + token + "," + text + ")");
		if (mEditorView != null) {
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The token identifies the IME's extracted-text request that this update answers.
			mgr.updateExtractedText(mEditorView, token, text);
		}
	}

	public void restartInput() {
		if (OMApplication.getMainThreadHandler().getLooper() != Looper.myLooper())
			throw new IllegalStateException("restartInput must be called on the main thread");
		LogKeyboard("restartInput()");
		if (mEditorView != null) {
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Makes the IME create a new connection, which calls onCreateInputConnection again and
			// picks up the stored selection.
			mgr.restartInput(mEditorView);
		}
	}
}
