/*
 * AsyncTask that reads tag metadata from an asset file descriptor on a background thread and hands
 * a TrackInfo to a MetaDataListener on the main thread. A null descriptor or a read failure yields
 * TrackInfo.empty() rather than an exception, and cancelling drops the callback so nothing is
 * delivered.
 */
package com.mivorio.dev245803.app709841;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask
	extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
	implements TrackInfoTask
{
	private MetaDataListener callback;

	public MetadataTask(MetaDataListener callback)
	{
		super();

		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... args)
	{
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

		if (args[0]!= null)
		{
			try
			{
				AssetFileDescriptor assetFileDescriptor = args[0];

				// Offset and length limit reading to this asset's byte range within the underlying
				// file.
				mediaMetadataRetriever.setDataSource(
						assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength()
				);

				// Artist falls back to album artist when the artist tag is missing; every other
				// field gets whatever extractMetadata returns, which may be null.
				return new TrackInfo.Builder()
						.setTitle(mediaMetadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.setArtist(mediaMetadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever
												.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.setAlbum(mediaMetadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.setYear(mediaMetadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.setDuration(mediaMetadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
						.setGenre(mediaMetadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
						.build();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The retriever is released on success and on a caught failure alike.
				try
				{
					mediaMetadataRetriever.release();
				}
				catch (java.io.IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached only after a caught exception or when the descriptor is null.
		return TrackInfo.empty();
	}

	@Override
	protected void onCancelled()
	{
		callback = null;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		if (!isCancelled() && callback != null)
			callback.onMetaDataLoaded(trackInfo);
	}
}
