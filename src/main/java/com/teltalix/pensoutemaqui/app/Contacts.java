/*
 * Lists the conversations of the logged-in user, or of the temporary user when nobody is logged
 * in, and opens Talk for the tapped contact. Contacts are read from the local SQLite helper on a
 * background task, and contactListArrive refills the shared contacts list behind the adapter.
 * Thumbnails are then requested one at a time. retrieveImagePosition tracks the contact being
 * fetched, and each onUserThumbnailReturned stores the image and starts the next request. A long
 * press offers deleting a conversation, after which the list is reloaded.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;

import java.util.ArrayList;
import java.util.List;

public class Contacts extends Activity implements ATGetUserThumbnail.IUserThumbnailReceiver {

    //region Atributos

    List<PTADBHelper.ContactItem> contacts = new ArrayList<PTADBHelper.ContactItem>();
    ListView lvContacts;
    /**
     * Index in contacts of the contact whose thumbnail was last requested; reset to 0 by
     * startRetrievingThumbnails and advanced by each onUserThumbnailReturned.
     */
    int retrieveImagePosition = 0;

    //endregion

    //region Eventos da Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts);
        setTitle("Mensagens");

        // Cancels the notification posted with id 1 when this screen opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        lvContacts = (ListView) findViewById(R.id.lvContacts);

        // Registering the list makes a long press on a row call onCreateContextMenu with that
        // row's position.
        registerForContextMenu(lvContacts);

        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent talkIntent = new Intent(Contacts.this, Talk.class);
                talkIntent.putExtra("contactName", contacts.get(position).name);
                // Defaults of 0 and an empty string mean Talk always receives both extras; a
                // contact with only a temporary id is sent with contactUserId 0.
                int contactUserId = 0;
                String tempUserId = "";
                if (contacts.get(position).userId != null && !contacts.get(position).userId.equals(""))
                    contactUserId = Integer.parseInt(contacts.get(position).userId);
                if (contacts.get(position).tempUserId != null && !contacts.get(position).tempUserId.trim().equals(""))
                    tempUserId = contacts.get(position).tempUserId;
                talkIntent.putExtra("contactUserId", contactUserId);
                talkIntent.putExtra("contactTempUserId", tempUserId);
                startActivity(talkIntent);
            }
        });

        this.refreshContactList();
    }

    //endregion

    //region Eventos de UI

    @Override
    protected void onResume() {
        super.onResume();
    }

    //endregion

    //region Funções da activity

    private void refreshContactList() {
        // A value above 0 selects the lookup by logged-in user; otherwise contacts are looked up
        // by the temporary user id.
        if(Flags.currentLoggedUser > 0) {
            ATGetContactsByUser atContacts = new ATGetContactsByUser(this);
            atContacts.execute(Flags.currentLoggedUser.toString());
        } else {
            ATGetContactsByTempUser atContacts = new ATGetContactsByTempUser(this);
            atContacts.execute(Flags.currentTempUserId);
        }
    }

    /**
     * Copies the result into the same list the adapter wraps, so after the adapter is created on
     * the first arrival only notifyDataSetChanged is needed.
     */
    public void contactListArrive(List<PTADBHelper.ContactItem> contacts) {
        //preenche nossa lista
        this.contacts.clear();
        this.contacts.addAll(contacts);

        //inicializa ou atualiza nossa lista
        ListAdapter adapter = lvContacts.getAdapter();
        if (adapter == null) {
            adapter = new ContactsAdapter();
            lvContacts.setAdapter(adapter);
        }
        ((ContactsAdapter) adapter).notifyDataSetChanged();

        //caso não hajam conversas
        if(contacts == null || contacts.size() <= 0) {
            // With no conversations the empty message replaces the list and no thumbnails are
            // requested.
            TextView tvNoContactsMessage = (TextView)findViewById(R.id.tvNoContactsMessage);
            tvNoContactsMessage.setVisibility(View.VISIBLE);
            lvContacts.setVisibility(View.GONE);
        } else {
        //caso haja conversas
            //inicia requisição de thumbnails
            this.startRetrievingThumbnails();
        }
    }

    private void startRetrievingThumbnails() {
        // Skips contacts whose userId is empty or "0". Example: userIds "", "0", "42" leave
        // retrieveImagePosition at 2 and request "42"; if every contact is skipped, no request
        // starts.
        retrieveImagePosition = 0;
        //dispara requisição de imagem até o final da lista
        boolean byPassTempUser = true;
        while(byPassTempUser) {
            if(retrieveImagePosition >= contacts.size())
                return;
            if(!contacts.get(retrieveImagePosition).userId.equals("") &&
                    !contacts.get(retrieveImagePosition).userId.equals("0"))
                byPassTempUser = false;
            else
                retrieveImagePosition++;
        }
        // Only the first request starts here; each later one is started by
        // onUserThumbnailReturned.
        ATGetUserThumbnail atGetThumb = new ATGetUserThumbnail(this, this);
        atGetThumb.execute(contacts.get(retrieveImagePosition).userId);
    }

    @Override
    public void onUserThumbnailReturned(ATGetUserThumbnail.UserThumbnailResult result) {
        //procura o contato na lista e carrega a imagem
        for(int i=0;i<contacts.size();i++) {
            PTADBHelper.ContactItem contact = contacts.get(i);
            if(contact.userId != null &&
                    !contact.userId.trim().equals("") &&
                    !contact.userId.trim().equals("0") &&
                    Integer.valueOf(contact.userId).equals(result.userId)) {
                contacts.get(i).thumbnail = result.thumbnail;
                if(result.thumbnail != null) {
                    // The row's child index counts from the first visible position, and only an
                    // attached child is updated. Other rows pick up contact.thumbnail when getView
                    // next runs.
                    int childIndex = retrieveImagePosition - lvContacts.getFirstVisiblePosition();
                    if(childIndex >= 0 && childIndex < lvContacts.getChildCount()) {
                        View v = lvContacts.getChildAt(childIndex);
                        ImageView img = (ImageView) v.findViewById(R.id.imgChatUser);
                        img.setImageBitmap(result.thumbnail);
                    }
                }
                break;
            }
        }
        
        //avança para a próxima carga de imagem
        retrieveImagePosition++;
        // Moves past the contact just handled, skips contacts with an empty userId, and requests
        // the next thumbnail. Example: after position 2 of 5, with position 3 empty, the next
        // request is for position 4. The chain stops at the end of the list.
        if(retrieveImagePosition < contacts.size()) {
            boolean byPassTempUser = true;
            while(byPassTempUser) {
                if(retrieveImagePosition >= contacts.size())
                    return;
                if(contacts.get(retrieveImagePosition).userId.equals(""))
                    retrieveImagePosition++;
                else
                    byPassTempUser = false;
            }
            ATGetUserThumbnail atGetThumb = new ATGetUserThumbnail(this, this);
            atGetThumb.execute(contacts.get(retrieveImagePosition).userId);
        }
    }

    //endregion

    //region Eventos voltados a excluir uma conversa

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position indexes contacts directly, because the adapter wraps the same list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        PTADBHelper.ContactItem contact = contacts.get(info.position);
        menu.setHeaderTitle("Conversa com " + contact.name);
        // Item id 0 is the only entry and is the id onContextItemSelected checks.
        menu.add(0, 0, 0, "Excluir conversa");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        PTADBHelper.ContactItem contact = contacts.get(info.position);
        //no ordinal com texto "delete conversation"
        if (menuItemIndex == 0) {
            ATGetRemoveConversation atRemoveConversation = new ATGetRemoveConversation(this);
            atRemoveConversation.execute(contact);
        }
        return true;
    }

    public void onConversationRemoved(Boolean result) {
        if (result) {
            // Reloading from the database also restarts the thumbnail requests through
            // contactListArrive.
            this.refreshContactList();
        } else {
            Toast.makeText(this, "Falha removendo conversa", Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Tarefas em segundo plano

    public class ATGetRemoveConversation extends AsyncTask<PTADBHelper.ContactItem, String, Boolean> {
        private Contacts view;
        private ProgressDialog progress;

        public ATGetRemoveConversation(Contacts view) {
            this.view = view;
            // The dialog is built here and shown in onPreExecute, then dismissed in onPostExecute
            // before the activity is told the result.
            progress = new ProgressDialog(view);
            progress.setMessage("Limpando conversa");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected Boolean doInBackground(PTADBHelper.ContactItem... params) {
            Boolean retVal;
            // Any exception while opening the database or removing the messages becomes false,
            // which makes onConversationRemoved show the failure toast.
            try {
                PTADBHelper ptaDBHelper = new PTADBHelper(view);
                SQLiteDatabase db = ptaDBHelper.getReadableDatabase();
                ptaDBHelper.removeMessagesWith(params[0], db);
                retVal = true;
            } catch (Exception e) {
                retVal = false;
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progress.dismiss();
            view.onConversationRemoved(result);
        }
    }

    public class ATGetContactsByUser extends AsyncTask<String, String, List<PTADBHelper.ContactItem>> {
        private Contacts view;

        public ATGetContactsByUser(Contacts view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<PTADBHelper.ContactItem> doInBackground(String... params) {
            String userId = params[0];
            PTADBHelper ptaDBHelper = new PTADBHelper(view);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();
            // Unlike the temporary-user lookup, this call also passes the activity to the helper.
            List<PTADBHelper.ContactItem> contacts = ptaDBHelper.getContactListByUser(userId, db, Contacts.this);
            return contacts;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<PTADBHelper.ContactItem> result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so contactListArrive can touch the list view directly.
            view.contactListArrive(result);
        }
    }

    public class ATGetContactsByTempUser extends AsyncTask<String, String, List<PTADBHelper.ContactItem>> {
        private Contacts view;

        public ATGetContactsByTempUser(Contacts view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<PTADBHelper.ContactItem> doInBackground(String... params) {

            String tempUserId = params[0];
            PTADBHelper ptaDBHelper = new PTADBHelper(view);
            SQLiteDatabase db = ptaDBHelper.getReadableDatabase();
            List<PTADBHelper.ContactItem> contacts = ptaDBHelper.getContactListByTempUser(tempUserId, db);
            return contacts;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<PTADBHelper.ContactItem> result) {
            super.onPostExecute(result);
            view.contactListArrive(result);
        }
    }

    //endregion

    //region Suporte a lista de contatos

    public class ContactsAdapter extends ArrayAdapter<PTADBHelper.ContactItem> {
        public ContactsAdapter() {
            // Backed by the activity's contacts list itself, so changes made in contactListArrive
            // appear after notifyDataSetChanged.
            super(Contacts.this, R.layout.contactitem, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Make sure we have a view to work with (may have been given null)
            View itemView = convertView;
            // Recycled rows are reused, and every field, including the image, is set on each call,
            // so a recycled row never keeps another contact's picture.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.contactitem, parent, false);
            }

            // Find the contact to work with.
            PTADBHelper.ContactItem contact = contacts.get(position);

            TextView tvContactName = (TextView) itemView.findViewById(R.id.tvContactName);
            tvContactName.setText(contact.name);
            TextView tvContactLastMsg = (TextView) itemView.findViewById(R.id.tvContactLastMsg);
            tvContactLastMsg.setText(contact.lastMessageText);
            ImageView imgContactItem = (ImageView) itemView.findViewById(R.id.imgChatUser);

            // Shows the placeholder until onUserThumbnailReturned has stored a bitmap for this
            // contact.
            if (contact.thumbnail != null) {
                imgContactItem.setImageBitmap(contact.thumbnail);
            } else {
                imgContactItem.setImageResource(R.drawable.no_image_available);
            }

            return itemView;
        }
    }

    //endregion
}
