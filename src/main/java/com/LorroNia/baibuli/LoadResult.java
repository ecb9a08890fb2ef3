package com.LorroNia.baibuli;

/**
 * What a track lookup found: the local file of the track.
 */
final class LoadResult {
    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
