/*
 * The chat window that a chat bubble or the separate chat launch from MainActivity opens for one
 * session, named by the "session" extra. It shows that session's ChatSession snapshot (title,
 * lines, status), edits its draft and channel and sends through ChatSession.submit. As a
 * ViewerSession.ChatHost it lends videoContainer to the shared WebView while it is started.
 */
package ovh.sata.q2jump

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.ArrayAdapter
import android.widget.AdapterView
import android.widget.TextView

/**
 * Between onCreate and onDestroy the activity watches ChatSession. Between onStart and onStop it
 * holds the shared video, so the two pairs must stay matched.
 */
class ChatActivity : Activity(), ViewerSession.ChatHost {
    private lateinit var viewer: ViewerSession
    private lateinit var video: FrameLayout
    private lateinit var title: TextView
    private lateinit var lines: TextView
    private lateinit var status: TextView
    private lateinit var draft: EditText
    private lateinit var channel: Spinner
    private lateinit var send: Button
    /**
     * ViewerSession reaches this window only through these two members. videoContainer reads a
     * lateinit field, so calling it before onCreate throws UninitializedPropertyAccessException.
     */
    override val activity: Activity get() = this
    override val videoContainer: FrameLayout get() = video
    /**
     * Set from the "session" extra, and null if the extra is absent. When it is null, the spinner,
     * draft watcher and Send do nothing, and show treats every snapshot as belonging to another
     * session.
     */
    override var chatSession: String? = null
        private set
    /**
     * Kept in a field so that onDestroy hands removeObserver the same object that onCreate
     * registered.
     */
    private val observer: (ChatSnapshot) -> Unit = { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatSession = intent.getStringExtra("session")
        // 12 dp converted to pixels and truncated. For example, a density of 2.0 gives 24 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val ui = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(13, 15, 17))
        }
        video = FrameLayout(this).apply { visibility = View.GONE }
        // -1 is MATCH_PARENT. The height is 180 dp, which is 540 px at density 3. The frame stays
        // GONE until videoVisible(true).
        ui.addView(video, LinearLayout.LayoutParams(-1, (180 * resources.displayMetrics.density).toInt()))
        title = TextView(this).apply { setTextColor(Color.WHITE); textSize = 18f }
        ui.addView(title)
        lines = TextView(this).apply { setTextColor(Color.rgb(188, 197, 210)) }
        // A height of 0 with weight 1 gives the scroll view whatever space the other rows leave
        // over.
        ui.addView(ScrollView(this).apply { addView(lines) }, LinearLayout.LayoutParams(-1, 0, 1f))
        status = TextView(this).apply { setTextColor(Color.rgb(188, 197, 210)); textSize = 13f }
        ui.addView(status)
        channel = Spinner(this).apply {
            adapter = ArrayAdapter(this@ChatActivity, android.R.layout.simple_spinner_item, CHANNELS)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // position indexes CHANNELS, the same list the adapter was built from, so both
                    // stay aligned.
                    chatSession?.let { ChatSession.setChannel(it, CHANNELS[position]) }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        ui.addView(channel)
        draft = EditText(this).apply {
            setTextColor(Color.WHITE); setSingleLine(true)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Every edit is written back, including the setText in show. That call only
                    // happens when the text differs, so the write-back carries the snapshot's own
                    // draft.
                    chatSession?.let { ChatSession.setDraft(it, s.toString()) }
                }
            })
        }
        ui.addView(draft)
        send = Button(this).apply {
            text = "Send"; isAllCaps = false
            // Only the session name is passed. The text sent is the draft that ChatSession holds,
            // which the watcher keeps in step with the field.
            setOnClickListener { chatSession?.let { ChatSession.submit(it) } }
        }
        ui.addView(send)
        setContentView(ui)
        viewer = ViewerSession.obtain(this)
        // Registered last, after every view show touches has been created.
        ChatSession.observe(observer)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaced so that later reads of intent see the new session, not the one the activity was
        // created with.
        setIntent(intent)
        chatSession = intent.getStringExtra("session")
        // Redraws at once for the new session from the current snapshot.
        show(ChatSession.snapshot)
    }

    override fun onStart() { super.onStart(); viewer.showChatVideo(this) }
    /**
     * The video is handed back before super.onStop, mirroring onStart, which takes it after
     * super.onStart.
     */
    override fun onStop() { viewer.hideChatVideo(this); super.onStop() }

    override fun onDestroy() {
        ChatSession.removeObserver(observer)
        super.onDestroy()
    }

    override fun videoVisible(visible: Boolean) {
        video.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A snapshot of another session is not shown; sending stays off until this session is current.
     */
    private fun show(state: ChatSnapshot) {
        // A null snapshot session never counts as current, even when chatSession is also null.
        val current = state.session != null && state.session == chatSession
        if (!current) {
            title.text = state.title
            lines.text = ""
            // The draft and channel fields are left as they were in this branch.
            status.text = "This chat belongs to a session that is no longer active."
            send.isEnabled = false
            return
        }
        title.text = state.title
        lines.text = state.lines.joinToString("\n")
        status.text = state.status
        // The comparison stops identical text from being rewritten, which would fire the watcher
        // again.
        if (draft.text.toString() != state.draft) draft.setText(state.draft)
        // An unknown channel gives -1, and the selection is then left alone.
        val position = CHANNELS.indexOf(state.channel)
        if (position >= 0 && channel.selectedItemPosition != position) channel.setSelection(position)
        // For example, after submit, Send stays off until the request is settled or times out.
        send.isEnabled = state.canSend && state.pending == null
    }

    companion object {
        private val CHANNELS = listOf("all", "spectators")
    }
}
