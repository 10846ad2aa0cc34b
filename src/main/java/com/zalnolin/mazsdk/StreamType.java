package com.zalnolin.mazsdk;

/**
 * The clip streams kept by ClipsContentProvider: the brand's public stream and the signed-in
 * user's own clips for that brand.
 */
enum StreamType {
    /**
     * Both streams belong to one brand; BRAND_USER also needs a signed-in user.
     */
    BRAND,
    BRAND_USER
}
