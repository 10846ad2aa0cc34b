package com.torritra.imageloader;

/**
 * Loads the issue cover images for the store grid.
 */
public class ImageFetcher {
}
