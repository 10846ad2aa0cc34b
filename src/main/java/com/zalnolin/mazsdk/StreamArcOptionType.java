/*
 * Names the sharing destinations and the stream and clip actions that sharing arc options are
 * built from.
 */
package com.zalnolin.mazsdk;

/**
 * Definition of various sharing options
 */
public enum StreamArcOptionType {
	
	UNKNOWN,
	STREAM,
	CLIPBOARD,
	EMAIL,
	FACEBOOK,
	MESSAGE,
	TWITTER,
	CAMERA,
	PINTEREST,
	LINKEDIN,
	TUMBLR,
	EVERNOTE,
	/**
	 * Priority reordering skips these clip actions and STREAM.
	 */
	CLIP_RESTREAM,
	CLIP_DELETE,
	CLIP_FLAG,
	CLIP_GO_TO_SOURCE
}
