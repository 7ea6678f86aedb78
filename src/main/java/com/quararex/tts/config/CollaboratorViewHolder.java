/*
 * Keeps a cell's child views so recycled cells skip findViewById.
 */
package com.quararex.tts.config;

import android.widget.ImageView;
import android.widget.TextView;

final class CollaboratorViewHolder{
	TextView name;
	ImageView icon;
	TextView size;
	ImageView flag;
}
