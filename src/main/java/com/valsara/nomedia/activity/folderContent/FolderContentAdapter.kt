/*
 * Shows a folder's image, video and audio documents, taken from FolderContentViewModel, as
 * RecyclerView items with thumbnails. The adapter keeps its own item count and raises it only when
 * the view model's loading observable delivers true, announcing only the newly added tail as
 * inserted. Each holder first shows a type icon, then builds a thumbnail on a background coroutine
 * and swaps it in on the main thread only if the holder is still bound to the same document. The
 * companion functions make the thumbnails with ThumbnailUtils and return null when creation
 * throws.
 */
package com.valsara.nomedia.activity.folderContent

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.common.live.LiveEvent
import app.storage.CachedDocument
import app.storage.DocumentUris
import com.valsara.nomedia.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderContentAdapter(private val activity: FragmentActivity, type: Int)
    : RecyclerView.Adapter<FolderContentAdapter.FolderContentHolder>() {

    /**
     * Scoped to the activity, so every component asking this activity's provider for
     * FolderContentViewModel gets the same instance.
     */
    private val viewModel = ViewModelProvider(activity).get(FolderContentViewModel::class.java)

    /**
     * On true, re-reads the view model's count, e.g. prevCount 10 and a new count of 25 gives
     * notifyItemRangeInserted(10, 15); an equal or smaller count is stored without any
     * notification.
     */
    private val observer = LiveEvent<Boolean> {
        if (it) {
            val prevCount = itemCount
            itemCount = viewModel.getCount()
            if (itemCount > prevCount) {
                notifyItemRangeInserted(prevCount, itemCount - prevCount)
            }
        }
    }

    companion object ThumbnailFactory {
        /**
         * Audio thumbnails exist only on API 29 and above; on older versions this returns null, so
         * the holder keeps its audio icon.
         */
        private fun createAudioThumbnail(path: String) : Bitmap? {
            var b: Bitmap? = null
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    b = ThumbnailUtils.createAudioThumbnail(File(path), Size(256, 256), null)
                }
            }
            catch (ex: Exception) {
            }
            return b
        }

        @SuppressLint("NewApi")
        private fun createImageThumbnail(path: String) : Bitmap? {
            var b: Bitmap? = null
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    b = ThumbnailUtils.createImageThumbnail(File(path), Size(256, 256), null)
                } else {
                    // Below API 29 the path-based overload with MINI_KIND is used instead of the
                    // File and Size one.
                    b = ThumbnailUtils.createImageThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
                }
            }
            catch (ex: Exception) {
            }
            return b
        }

        private fun createVideoThumbnail(path: String) : Bitmap? {
            var b: Bitmap? = null
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    b = ThumbnailUtils.createVideoThumbnail(File(path), Size(256, 256), null)
                } else {
                    b = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)

                }
            }
            catch (ex: Exception) {
            }
            return b
        }
    }

    class FolderContentHolder(contentFolderView: View) : RecyclerView.ViewHolder(contentFolderView) {
        private val thumbnail: ImageView = contentFolderView.findViewById<ImageView>(R.id.thumbnail)
        private val mark: ImageView = contentFolderView.findViewById<ImageView>(R.id.mark)
        /**
         * Records the document currently bound, so that a thumbnail finishing after the holder is
         * recycled can be told apart and dropped.
         */
        private var doc: CachedDocument? = null

        fun bind(doc: CachedDocument) {
            this.doc = doc
            // The mime prefix is checked as image, then video, then audio; a null or other mime
            // type throws, so only documents of these three kinds may reach bind.
            var id = when {
                doc.mimeType?.startsWith("image/") == true -> R.drawable.image_icon
                doc.mimeType?.startsWith("video/") == true -> R.drawable.video_icon
                doc.mimeType?.startsWith("audio/") == true -> R.drawable.audio_icon
                else -> throw IllegalArgumentException("Bad type")
            }

            thumbnail.setImageResource(id)
            // Holders are reused, so a mark left visible by a previous video or audio item is
            // hidden until the new thumbnail arrives.
            mark.visibility = View.INVISIBLE

            // If the holder was rebound to document B before A's thumbnail finished, docForBmp is
            // A and this.doc is B, so A's bitmap is discarded.
            loadBitmap(doc) { docForBmp, bmp ->
               if (docForBmp == this.doc) {
                    thumbnail.setImageBitmap(bmp)
                    if (doc.mimeType?.startsWith("video/") == true) {
                        mark.visibility = View.VISIBLE
                        mark.setImageResource(R.drawable.video_mark)
                    }
                    if (doc.mimeType?.startsWith("audio/") == true) {
                        mark.visibility = View.VISIBLE
                        mark.setImageResource(R.drawable.audio_mark)
                    }
                }
            }
        }

        /**
         * Runs on GlobalScope, not tied to the holder or activity, and calls back on the main
         * thread only when a bitmap was produced.
         */
        private fun loadBitmap(doc: CachedDocument, callback: (CachedDocument, Bitmap) -> Unit) {
            GlobalScope.launch {
                // The document URI is turned into a file path because the thumbnail functions take
                // a path or File.
                var path = DocumentUris.singleUriToPath(doc.uri)

                var bmp: Bitmap? = null
                bmp = when {
                    doc.mimeType?.startsWith("image/") == true -> createImageThumbnail(path)
                    doc.mimeType?.startsWith("video/") == true -> createVideoThumbnail(path)
                    doc.mimeType?.startsWith("audio/") == true -> createAudioThumbnail(path)
                    else -> throw IllegalArgumentException("Bad type")
                }

                if (bmp != null) {
                    withContext(Dispatchers.Main) {
                        callback(doc, bmp)
                    }
                }

            }
        }
    }

    override fun onBindViewHolder(holder: FolderContentHolder, position: Int) {
        // Positions come from the adapter's own count, which never exceeds the view model's list
        // because items are only added there.
        holder.bind(viewModel.getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderContentHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_folder_content, parent, false)

        return FolderContentHolder(view)
    }

    /**
     * Lags the view model's list size and changes only inside the observer.
     */
    private var itemCount = 0
    override fun getItemCount(): Int {
        return itemCount
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The observer is registered with the activity as owner each time the adapter is attached.
        viewModel.loading.observe(activity, observer)
    }
}
