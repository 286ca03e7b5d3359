package com.zalvafen;

/**
 * Receives the button chosen in an InputForm, under the id the caller gave it. valueId is 1 for
 * Ok and 2 for Cancel; value is the edited text, or "" for a form that is not editable.
 */
public interface DialogCallback
{
	void onDialogResult(int requestId, int valueId, String value);
}
