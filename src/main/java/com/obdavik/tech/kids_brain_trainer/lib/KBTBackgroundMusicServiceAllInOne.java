package com.obdavik.tech.kids_brain_trainer.lib;

/**
 * The background music service of the all-in-one edition.
 */
public class KBTBackgroundMusicServiceAllInOne extends KBTBackgroundMusicService {
}
