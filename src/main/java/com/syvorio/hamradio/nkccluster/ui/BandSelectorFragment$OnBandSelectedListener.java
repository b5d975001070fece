package com.syvorio.hamradio.nkccluster.ui;

/**
 * Host callback after a toggle has been saved. It receives the touched view's tag.
 */
public interface BandSelectorFragment$OnBandSelectedListener {
	public void onBandSelected(String band);
    }
