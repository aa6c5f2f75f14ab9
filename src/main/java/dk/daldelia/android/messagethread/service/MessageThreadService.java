/*
 * Wraps the message-thread REST calls in asynchronous tasks for UI callers. Each public method
 * builds an AbstractAsync whose background step calls a package-private static method of the same
 * name, and that method does the blocking call through AbstractService and returns the result to
 * the listener. Paths are built as "communication/<resource>/<verb>". Creating a thread and adding
 * a message each send JSON when no files are given and multipart otherwise. After the post returns
 * they notify MessageThreadListener instances. Of all the tasks, only the thread list is run on
 * the named SerialExecutor; the others use the default execute().
 */
package dk.daldelia.android.messagethread.service;

import android.net.Uri;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.MessageThreadListener;
import dk.daldelia.android.integration.RestApiErrorException;
import dk.daldelia.android.messagethread.CalendarEventHelper;
import dk.daldelia.android.messagethread.FileHandler;
import dk.daldelia.android.messagethread.R;
import dk.daldelia.android.messagethread.model.CalendarEvent;
import dk.daldelia.android.messagethread.model.FileRef;
import dk.daldelia.android.messagethread.model.FileResource;
import dk.daldelia.android.messagethread.model.Message;
import dk.daldelia.android.messagethread.model.MessageAddRequest;
import dk.daldelia.android.messagethread.model.MessageList;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.model.MessageThreadCategory;
import dk.daldelia.android.messagethread.model.MessageThreadCategoryList;
import dk.daldelia.android.messagethread.model.MessageThreadCreateRequest;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.android.util.RenameableFileSystemResource;

import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Service for getting and updating message threads
 */
public class MessageThreadService {
    private static final String TAG = MessageThreadService.class.getSimpleName();

    /**
     * Paths
     */
    private static final String RESOURCE_THREAD = "thread";
    private static final String RESOURCE_MESSAGE = "message";
    private static final String RESOURCE_ATTACHMENT = "attachment";
    private static final String RESOURCE_URL = "url";
    private static final String RESOURCE_MIMETYPES = "mimetypes";
    private static final String RESOURCE_CATEGORY = "category";
    private static final String RESOURCE_COMMUNICATION = "communication";
    private static final String VERB_LIST = "list";
    private static final String VERB_ADD = "add";
    private static final String VERB_CREATE = "create";
    private static final String FILE_PARAM_NAME = "file";

    private static final String SLASH = "/";

    /**
     * Key passed to SerialExecutor.getInstance by getMessageThreads; no other task in this class
     * uses it.
     */
    private static final String MESSAGE_THREAD_EXECUTOR = "MESSAGE_THREAD_EXECUTOR";

    /**
     * Helper method for notification to listeners
     */
    private static void notifyMessageThreadRead(final MessageThread messageThread) {
        GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                                   @Override
                                   public void visit(MessageThreadListener listener) {
                                       listener.onMessagesRead();
                                   }

                               }, MessageThreadListener.class
        );

    }

    /**
     * Method used for retrieving message threads
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, MessageThread[]> getMessageThreads(IResponseListener<MessageThread[]> responseListener) {
        AbstractAsync<Void, MessageThread[]> task = new AbstractAsync<Void, MessageThread[]>(responseListener) {
            @Override
            protected MessageThread[] doInBackgroundImp(Void... params) throws Exception {
                return getMessageThreads();
            }

        };

        // This is the only task here given an executor, the one registered under
        // MESSAGE_THREAD_EXECUTOR.
        return task.execute(SerialExecutor.getInstance(MESSAGE_THREAD_EXECUTOR));
    }

    static MessageThread[] getMessageThreads() throws Exception {
        // GET to "communication/thread/list" with no parameters, with the JSON body mapped
        // straight to an array of threads.
        return AbstractService.restApiGet(buildApiPath(RESOURCE_THREAD, VERB_LIST), 1, null, MessageThread[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Method used for creating a new message thread
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, Void> createNewThread(
            IResponseListener<Void> responseListener,
            final MessageThread messageThread,
            final MessageThreadCategory messageCategory,
            final Map<Uri, FileHandler> files) {
        AbstractAsync<Void, Void> task = new AbstractAsync<Void, Void>(responseListener) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return createNewThread(messageThread, messageCategory, files);
            }

        };

        return task.execute();
    }

    /**
     * A null or empty files map takes the JSON path to "communication/thread/create"; that path
     * calls messageCategory.getEntityKey(), so the category must be non-null there, while the
     * multipart path tolerates a null category or id.
     */
    static Void createNewThread(MessageThread messageThread, final MessageThreadCategory messageCategory, Map<Uri, FileHandler> files) throws Exception {
        Log.d(TAG, "Creating new message thread with subject: " + messageThread.getSubject());
        boolean hasFiles = files != null && !files.isEmpty();
        if (hasFiles) {
            return createNewThreadMultiValueMap(messageThread, messageCategory, files);
        } else {
            Void ret = AbstractService.restApiPostJson(buildApiPath(RESOURCE_THREAD, VERB_CREATE), 1,
                    new MessageThreadCreateRequest(messageThread, messageCategory.getEntityKey()),
                    Void.class,
                    false);

            // Reached only if restApiPostJson returned without throwing, so listeners are not told
            // about a failed create.
            GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                                       @Override
                                       public void visit(MessageThreadListener listener) {
                                           listener.onNewMessageThreadCreated();
                                       }

                                   }, MessageThreadListener.class
            );

            return ret;

        }
    }

    /**
     * Sends a multipart post to "communication/thread/add". File parts are added first under
     * "file", then subject, the thread's first message and, when available, categoryId. The
     * message text comes from getFirstMessage rather than from
     * MessageThreadCreateRequest.getMessage.
     */
    static Void createNewThreadMultiValueMap(MessageThread messageThread, final MessageThreadCategory messageCategory, Map<Uri, FileHandler> files) throws Exception {
        Log.d(TAG, "Adding new multi part thread");
        String url = buildApiPath(RESOURCE_THREAD, VERB_ADD);

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        // Can throw before any request is made if a file path cannot be resolved; in that case
        // nothing is posted and no listener is notified.
        addFileResources(files, parts);

        parts.add("subject", messageThread.getSubject());
        parts.add("message", messageThread.getFirstMessage());
        // The categoryId part is left out entirely when the category or its id is null, rather
        // than being sent empty.
        if(messageCategory != null && messageCategory.getId()!=null) parts.add("categoryId", messageCategory.getId());

        Void ret = AbstractService.restApiPostMultipart(url,1,parts, Void.class, false);

        GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                                   @Override
                                   public void visit(MessageThreadListener listener) {
                                       listener.onNewMessageThreadCreated();
                                   }

                               }, MessageThreadListener.class
        );

        return ret;

    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Void> addMessage(
            IResponseListener<Void> responseListener,
            final MessageThread messageThread,
            final Message message,
            final Map<Uri, FileHandler> files) {

        AbstractAsync<Void, Void> task = new AbstractAsync<Void, Void>(responseListener) {
            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return addMessage(messageThread, message, files);
            }

        };

        return task.execute();
    }

    /**
     * Follows the same split as thread creation. Without files, a MessageAddRequest holding the
     * message and the thread's entity key is posted as JSON to "communication/message/create".
     */
    static Void addMessage(MessageThread messageThread, Message message, Map<Uri, FileHandler> files) throws Exception {
        Log.d(TAG, "Adding message to thread: " + messageThread.getEntityKey());
        boolean hasFiles = files != null && !files.isEmpty();

        if (hasFiles) {
            return addMessageMultiValueMap(messageThread, message, files);
        } else {
            Void ret = AbstractService.restApiPostJson(buildApiPath(RESOURCE_MESSAGE, VERB_CREATE), 1,
                    new MessageAddRequest(message, messageThread.getEntityKey()),
                    Void.class,
                    false
            );

            GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                                       @Override
                                       public void visit(MessageThreadListener listener) {
                                           listener.onMessageAdded();
                                       }

                                   }, MessageThreadListener.class
            );

            return ret;

        }
    }

    /**
     * The multipart variant posts to "communication/message/add" and identifies the thread by
     * getId() under "threadId", whereas the JSON variant uses the thread's entity key.
     */
    static Void addMessageMultiValueMap(MessageThread messageThread, Message message, Map<Uri, FileHandler> files) throws Exception {
        Log.d(TAG, "Adding multi part message to thread: " + messageThread.getEntityKey());
        String url = buildApiPath(RESOURCE_MESSAGE, VERB_ADD);

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
        addFileResources(files, parts);

        parts.add("threadId", messageThread.getId());
        parts.add("message", message.getMessage());

        Void ret = AbstractService.restApiPostMultipart(url, 1, parts, Void.class, false);

        GenericListener.notify(new GenericListener.Visitor<MessageThreadListener>() {
                                   @Override
                                   public void visit(MessageThreadListener listener) {
                                       listener.onMessageAdded();
                                   }

                               }, MessageThreadListener.class
        );

        return ret;

    }


    /**
     * Method used for retrieving messages for a message thread
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, MessageList> getMessages(
            IResponseListener<MessageList> responseListener,
            final MessageThread messageThread) {
        AbstractAsync<Void, MessageList> task = new AbstractAsync<Void, MessageList>(responseListener) {
            @Override
            protected MessageList doInBackgroundImp(Void... params) throws Exception {
                return getMessages(messageThread);
            }

            // Fires the messages-read notification once the task has finished, after the messages
            // were fetched for this thread.
            @Override
            protected void onPostExecuteImp(MessageList result) {
                notifyMessageThreadRead(messageThread);
            }

        };

        return task.execute();
    }

    /**
     * Posts the thread's entity key itself as the JSON body to "communication/message/list" and
     * maps the reply to a MessageList.
     */
    static MessageList getMessages(MessageThread messageThread) throws Exception {
        Log.i(TAG, "Retrieving messageList for thread " + messageThread.getEntityKey());
        return
                AbstractService.restApiPostJson(
                        buildApiPath(RESOURCE_MESSAGE, VERB_LIST), 2, messageThread.getEntityKey(),
                        MessageList.class,
                        false
                );
    }

    /**
     * Method used for getting all message thread categories
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, MessageThreadCategoryList> getMessageThreadCategories(
            IResponseListener<MessageThreadCategoryList> responseListener) {

        AbstractAsync<Void, MessageThreadCategoryList> task = new AbstractAsync<Void, MessageThreadCategoryList>(responseListener) {

            @Override
            protected MessageThreadCategoryList doInBackgroundImp(Void... params) throws Exception {
                return getMessageThreadCategories();
            }

        };

        return task.execute();

    }

    static MessageThreadCategoryList getMessageThreadCategories() throws Exception {
        // GET to "communication/category/list", returning the categories whose entity key or id
        // the create calls send back.
        return AbstractService.restApiGet(buildApiPath(RESOURCE_CATEGORY, VERB_LIST), 1, null, MessageThreadCategoryList.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, FileResource> getAttachmentURL(
            IResponseListener<FileResource> fileRefIResponseListener,
            final FileRef fileRef) {

        AbstractAsync<Void, FileResource> task = new AbstractAsync<Void, FileResource>(fileRefIResponseListener) {
            @Override
            protected FileResource doInBackgroundImp(Void... params) throws Exception {
                return getAttachmentURL(fileRef);
            }
        };

        return task.execute();
    }

    /**
     * Posts the FileRef as JSON to "communication/attachment/url" and returns the FileResource the
     * server answers with.
     */
    static FileResource getAttachmentURL(FileRef fileRef) throws Exception {

        return AbstractService.restApiPostJson(
                buildApiPath(RESOURCE_ATTACHMENT, RESOURCE_URL), 1, fileRef,
                FileResource.class,
                false
        );
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, CalendarEvent> getCalendarEvent(IResponseListener<CalendarEvent> calendarEventIResponseListener, final String url) {
        AbstractAsync<Void, CalendarEvent> task = new AbstractAsync<Void, CalendarEvent>(calendarEventIResponseListener) {

            @Override
            protected CalendarEvent doInBackgroundImp(Void... params) throws Exception {
                return getCalendarEvent(url);
            }

        };

        return task.execute();

    }

    /**
     * Unlike the other calls, the URL is used exactly as given and does not go through
     * buildApiPath; the fetched content is then turned into an event by
     * CalendarEventHelper.createEvent.
     */
    static CalendarEvent getCalendarEvent(String url) throws Exception {
        return CalendarEventHelper.createEvent(AbstractService.get(url));
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, String[]> getValidMimeTypes(IResponseListener<String[]> stringIResponseListener) {
        AbstractAsync<Void, String[]> task = new AbstractAsync<Void, String[]>(stringIResponseListener) {

            @Override
            protected String[] doInBackgroundImp(Void... params) throws Exception {
                return getValidMimeTypes();
            }
        };

        return task.execute();
    }


    /**
     * Fetches the list from "communication/attachment/mimetypes". Every exception is swallowed
     * here, so the listener gets null instead of an error, and callers must treat null as
     * "unknown".
     */
    static String[] getValidMimeTypes() throws Exception {
        String url = buildApiPath(RESOURCE_ATTACHMENT, RESOURCE_MIMETYPES);
        try {
            return AbstractService.restApiGet(url, 1, null, String[].class, MediaType.APPLICATION_FORM_URLENCODED);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Helper method for constructing API paths
     *
     * @param resourceVerb path segments appended after the communication root, null segments are skipped
     */
    private static String buildApiPath(String... resourceVerb) {
        StringBuilder builder = new StringBuilder();
        builder.append(RESOURCE_COMMUNICATION);
        if (resourceVerb != null) {
            for (int i = 0; i < resourceVerb.length; i++) {
                if (resourceVerb[i] != null) {
                    builder.append(SLASH).append(resourceVerb[i]);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Helper method for extracting all information related to a file resource.
     * Each file is added to the MultiValueMap as an entity under the file part name.
     *
     * @throws RestApiErrorException if the path of a file cannot be resolved
     */
    private static void addFileResources(Map<Uri, FileHandler> files, MultiValueMap<String, Object> parts) throws Exception {
        if (parts != null && files != null && !files.isEmpty()) {
            if (files != null && files.size() > 0) {
                for (FileHandler fileHandler : files.values()) {
                    Uri uri = fileHandler.getUri();
                    // Resolves the URI to a file-system path through the application context; a
                    // null result means the file cannot be attached.
                    String path = FileHandler.getPath(MobilebankApplication.getMobilbankApplication(), uri);
                    if (path != null) {
                        HttpHeaders header = new HttpHeaders();
                        // The part's content type comes from the FileRef; Spring's parseMediaType
                        // throws InvalidMediaTypeException on a malformed value, which aborts the
                        // whole send.
                        header.setContentType(MediaType.parseMediaType(fileHandler.getFileRef().getContentType()));
                        HttpEntity<Resource> fileResource = new HttpEntity<Resource>(
                                new RenameableFileSystemResource(path, fileHandler.getFileRef().getFileName()), header);
                        parts.add(FILE_PARAM_NAME, fileResource);
                    } else {
                        // A single unresolvable file stops the whole operation with a localized
                        // error naming that file. Parts already added stay in the map but are
                        // never posted.
                        String fileName = fileHandler.getFileRef().getFileName();
                        MobilebankApplication application = MobilebankApplication.getMobilbankApplication();
                        String errorMessage = application.getResources().getString(R.string.communication_error_attachment_send, fileName);
                        throw new RestApiErrorException(errorMessage, false, false, false);
                    }
                }
            }
        }
    }
}
