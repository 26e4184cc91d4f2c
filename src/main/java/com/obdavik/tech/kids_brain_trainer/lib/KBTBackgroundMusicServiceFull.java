package com.obdavik.tech.kids_brain_trainer.lib;

/**
 * The background music service of the pro edition.
 */
public class KBTBackgroundMusicServiceFull extends KBTBackgroundMusicService {
}
