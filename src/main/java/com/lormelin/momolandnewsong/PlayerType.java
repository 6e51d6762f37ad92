/*
 * Names the player's two ways of taking tracks, as enum constants.
 */
package com.lormelin.momolandnewsong;

/**
 * How the player takes its tracks: streamed from their source, or from a downloaded copy.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
