/*
 * Uploads a message's local file on a background thread as a multipart POST, and for photos and
 * videos also uploads the thumbnail. It then either stores the returned URLs and sends the chat
 * message through ChatRequests.sendChatMessage, or reports the error and removes the message
 * locally. doInBackground builds a result map with "r", "message" and any URLs, and onPostExecute
 * acts on it. The work uses the message given to the constructor; the params passed to execute are
 * never read.
 */
package unnamed;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploadTask extends AsyncTask<Message, Integer, Map<String, Object>> {
    public MilatroClient client;
    public HttpPost httpPost;
    public DefaultHttpClient httpClient;
    /**
     * This is set from the file entity before the request runs, so it is already in place while
     * the body is streamed.
     */
    public long contentLength = 0;
    public int requestId;
    public Message message;

    public FileUploadTask(MilatroClient client, int requestId, Message message) {
        this.client = client;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final Map<String, Object> doInBackground(Message... params) {
        // The status listener is used here only for upload progress. Errors are reported later on
        // the main thread.
        StatusListener listener = RequestRegistry.statusListeners.get(this.requestId);

        Map<String, Object> result = new HashMap<>();
        // The default is failure code 100 with a generic message. It survives whenever no usable
        // response is parsed, so onPostExecute always finds an "r" entry.
        result.put("r", 100);
        result.put("message", "Failed to upload file");

        String fileResponse = null;
        String thumbnailResponse = null;

        try {
            this.httpClient = new DefaultHttpClient();
            this.httpPost = new HttpPost(ApiEndpoints.getInstance().baseUrl + "/v1/file/upload?uploadType=multipart");
            this.httpPost.addHeader("X-MILATRO-AUTH", this.client.accessToken);

            // Progress is reported through UploadProgressSource as a share of contentLength.
            MultipartEntity entity = new ProgressMultipartEntity(new UploadProgressSource(this, listener));

            File file = new File(message.getFilePath());
            entity.addPart("file", new FileBody(file));
            httpPost.setEntity(entity);
            contentLength = entity.getContentLength();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            fileResponse = EntityUtils.toString(httpEntity);
            // On a non-200 status the JSON body's message is replaced with one naming the status
            // code. If the body is not JSON, the thrown JSONException skips the thumbnail upload.
            // fileResponse then keeps the raw body, which fails to parse again below, so the
            // default result of 100 stands.
            if (statusCode != 200) {
                JSONObject errJ = new JSONObject(fileResponse);
                errJ.put("message", "Error occurred! Http Status Code: " + statusCode);
                fileResponse = errJ.toString();
            }

            Message.Type type = message.getType();
            // The thumbnail is sent through the same HttpPost and client with a plain
            // MultipartEntity, so its bytes produce no progress reports. It runs whenever the file
            // request returned without an exception, whatever its status code.
            if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
                String thumbnail = message.getThumbnail();
                if (!AppUtils.isBlank(thumbnail)) {
                    file = new File(thumbnail);
                    entity = new MultipartEntity();
                    entity.addPart("file", new FileBody(file));
                    httpPost.setEntity(entity);
                    httpResponse = this.httpClient.execute(this.httpPost);
                    httpEntity = httpResponse.getEntity();
                    int _httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                    thumbnailResponse = EntityUtils.toString(httpEntity);
                    if (_httpStatusCode != 200) {
                        JSONObject errJ = new JSONObject(thumbnailResponse);
                        errJ.put("message", "Error occurred! Http Status Code: " + _httpStatusCode);
                        thumbnailResponse = errJ.toString();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!AppUtils.isBlank(fileResponse)) {
            try {
                JSONObject fileJ = new JSONObject(fileResponse);
                int r = fileJ.getInt("r");
                // Success needs r == 0 and a "filename" field, which holds the remote URL. If
                // "filename" is missing, the exception comes before "r" is stored, so the result
                // stays at 100.
                if (r == 0) {
                    String fileUrl = fileJ.getString("filename");
                    result.put("file_url", fileUrl);
                } else {
                    String msg = fileJ.getString("message");
                    result.put("message", msg);
                }
                result.put("r", r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A failed thumbnail upload does not change "r". The message is still sent, just without a
        // thumbnail URL.
        if (!AppUtils.isBlank(thumbnailResponse)) {
            try {
                JSONObject thumbnailJ = new JSONObject(thumbnailResponse);
                int r = thumbnailJ.getInt("r");
                if (r == 0) {
                    String thumbnailUrl = thumbnailJ.getString("filename");
                    result.put("thumbnail_url", thumbnailUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Progress updates are ignored here.
     */
    @Override
    public final void onProgressUpdate(Integer... progress) {
    }

    @Override
    public final void onPostExecute(Map<String, Object> result) {
        // The unboxing is sound because "r" is put into the map before any upload starts.
        int r = (Integer) result.get("r");
        String message = (String) result.get("message");
        if (r == 0) {
            // The thumbnail URL is copied onto the message only if its upload succeeded. The
            // message row is updated before sending. The send reuses this task's requestId.
            this.message.setFileUrl((String) result.get("file_url"));
            if (result.containsKey("thumbnail_url")) {
                this.message.setThumbnailUrl((String) result.get("thumbnail_url"));
            }
            ChatDatabase db = ChatDatabase.getInstance(this.client.context);
            Message msg = this.message;
            String[] args = {msg.getFilePath(), msg.getThumbnail(), msg.getFileUrl(), msg.getLocalId(), msg.getClientId()};
            db.writeDb.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                    args);
            ChatRequests.sendChatMessage(this.client, requestId, this.message);

        } else {
            // On failure the error goes to the registered listener. The message is then removed
            // from the local store and a DELETE change is sent, so observers drop it.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (listener != null) {
                ErrorDispatcher.dispatch(r, message, listener);
            }
            ChatDatabase.getInstance(this.client.context).deleteMessages(this.message.getConversationId(), this.client.getUserId(), new String[]{this.message.getLocalId()});

            ChangeEventListener changeEventListener = this.client.changeEventListener;
            if (changeEventListener != null) {
                changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, this.message));
            }
        }
    }

}
