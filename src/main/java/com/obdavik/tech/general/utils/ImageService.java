package com.obdavik.tech.general.utils;

import com.obdavik.tech.kids_brain_trainer.lib.CImageService;

/**
 * The image helper under its general name; all of its logic is CImageService's.
 */
public class ImageService extends CImageService {
}
