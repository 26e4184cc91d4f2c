package com.obdavik.tech.kids_brain_trainer.lib;

/**
 * The background music service of the ads apk.
 */
public class KBTBackgroundMusicServiceAds extends KBTBackgroundMusicService {
}
