package com.obdavik.tech.kids_brain_trainer.lib;

/**
 * The background music service of the free edition.
 */
public class KBTBackgroundMusicServiceLite extends KBTBackgroundMusicService {
}
