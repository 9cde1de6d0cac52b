/*
 * Adds or edits a forum record: a name, a start link and a forum type chosen from a spinner whose
 * position is the type plus one, with position 0 meaning no type. The Test button shows a progress
 * dialog and runs TestLinkRunnable on a new thread. That thread converts a Cyrillic host to ASCII,
 * lets ForumInfoLoader fill the record from the link, and, if the report box is ticked, sends the
 * result to Firebase Realtime Database. Links already reported are remembered in ForumDao so each
 * is sent once. A recognised type is pushed back into the form on the UI thread by
 * UpdateFormRunnable, which enables Save; Save writes the record through ForumDao and pops the
 * fragment.
 */
package com.evvofen.v.forumtalker.post;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.forumtalker.render.ForumInfoLoader;
import com.google.firebase.database.FirebaseDatabase;

import java.net.IDN;

public class ForumEditFragment extends Fragment {
    /**
     * Record being edited: the "FORUM_ITEM" parcelable from the arguments, or a new item with type
     * -1; both the test thread and the spinner listener change it.
     */
    ForumItem forumItem;

    /**
     * DAO used to save forums and to keep the lists of links already reported as supported or not
     * supported.
     */
    ForumDao forumRepository;

    View rootView;

    //Проверяем ссылку на форум в фоновом потоке
    static class TestLinkRunnable implements Runnable {
        /**
         * Gives the runnable the fragment and the form widgets it reads and updates.
         */
        final ForumEditFragment.TestButtonListener listener;

        /**
         * Dismissed in finally, so the dialog closes on every outcome, exceptions included.
         */
        final ProgressDialog progressDialog;

        TestLinkRunnable(TestButtonListener listener, ProgressDialog progressDialog) {
            this.listener = listener;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                String link = listener.linkEdit.getText().toString();
                //Переводим кириллический домен в punycode
                if(link.matches(".*[А-я].*")) {
                    // indexOf gives -1 when there is no "://", so hostStart is 2 and a link
                    // without a scheme is left as typed.
                    int hostStart = link.indexOf("://") + 3;
                    if(hostStart != 2) {
                        link = link.substring(0, hostStart) +
                                IDN.toASCII(link.substring(hostStart).split("[:/?#]")[0]) + link.substring(hostStart).replaceFirst("^[^:/?#]*", "");
                    }
                }

                // The loader reads the start url from the same item and fills it in; the resulting
                // type chooses the branch below, with -1 meaning not recognised.
                listener.fragment.forumItem.setStartUrl(link);
                ForumInfoLoader.loadForumInfo(listener.fragment.forumItem);

                if (listener.fragment.forumItem.getType() != -1) {
                    // A "supported" report is sent only for links not already recorded, and only
                    // with the report box ticked; the link is recorded after sending, so repeats
                    // are skipped.
                    if(!listener.fragment.forumRepository.isSupported(listener.fragment.forumItem.getStartUrl())) {
                        if (listener.reportBox.isChecked()) {
                            // The key is the type's display name with whitespace and dots removed,
                            // since Realtime Database keys may not contain '.'. A millisecond
                            // timestamp child gives each report its own entry.
                            String forumType = listener.fragment.getResources().getStringArray(R.array.forum_type_name)[listener.fragment.forumItem.getType()].replaceAll("\\s|\\.", "");
                            FirebaseDatabase.getInstance().getReference().child("status").child("support").child(forumType).child(String.valueOf(System.currentTimeMillis())).setValue(listener.fragment.forumItem.getStartUrl());
                            listener.fragment.forumRepository.addSupport(listener.fragment.forumItem.getStartUrl());
                        }
                    }
                    // Widget updates are posted so they run on the UI thread.
                    listener.fragment.rootView.post(new ForumEditFragment.UpdateFormRunnable(this));
                } else {
                    // For an unrecognised link the spinner goes back to position 0, which also
                    // makes the type listener disable Save.
                    listener.typeSpinner.post(() -> listener.typeSpinner.setSelection(0));
                    listener.fragment.showToast(listener.fragment.getString(R.string.not_support));
                    if(!listener.fragment.forumRepository.isNotSupported(listener.fragment.forumItem.getStartUrl())) {
                        if (listener.reportBox.isChecked()) {
                            listener.fragment.showToast(listener.fragment.getString(R.string.report_sent));
                            FirebaseDatabase.getInstance().getReference().child("status").child("not_support").child(String.valueOf(System.currentTimeMillis())).setValue(listener.fragment.forumItem.getStartUrl());
                            listener.fragment.forumRepository.addNotSupport(listener.fragment.forumItem.getStartUrl());
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from IDN.toASCII on a bad host or from the loader,
                // is shown as an incorrect URL.
                listener.fragment.showToast(listener.fragment.getResources().getString(R.string.incorrect_url));
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs on the UI thread after a recognised test: it shows the start url as the loader left it,
     * selects the spinner position for the type and enables Save.
     */
    static class UpdateFormRunnable implements Runnable {
        final ForumEditFragment.TestLinkRunnable testLink;

        UpdateFormRunnable(TestLinkRunnable testLink) {
            this.testLink = testLink;
        }

        @Override
        public void run() {
            ForumEditFragment.TestButtonListener listener = testLink.listener;
            listener.linkEdit.setText(listener.fragment.forumItem.getStartUrl());
            // Selecting type plus one may also fire the spinner listener, which writes the same
            // type back.
            listener.typeSpinner.setSelection(listener.fragment.forumItem.getType() + 1);
            listener.saveButton.setEnabled (true);

        }
    }

    /**
     * Click handler for the Test button; it holds the fragment and widgets so the static runnables
     * can reach them.
     */
    static class TestButtonListener implements View.OnClickListener {
        final ForumEditFragment fragment;

        final EditText linkEdit;

        final CheckBox reportBox;

        final Spinner typeSpinner;

        final Button saveButton;

        TestButtonListener(ForumEditFragment fragment,
                           EditText linkEdit,
                           CheckBox reportBox,
                           Spinner typeSpinner,
                           Button saveButton) {
            this.fragment = fragment;
            this.linkEdit = linkEdit;
            this.reportBox = reportBox;
            this.typeSpinner = typeSpinner;
            this.saveButton = saveButton;
        }

        @Override
        public void onClick(View view) {
            // The dialog has an empty title; the test thread dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(fragment.getActivity(),
                    "",
                    fragment.getResources().getString(R.string.testing_wait));

            new Thread(new ForumEditFragment.TestLinkRunnable(this, progressDialog)).start();
        }
    }

    /**
     * Same centred toast as elsewhere, posted to rootView so the background thread can call it.
     */
    private void showToast(final String message) {
        rootView.post(new Runnable() {
            public void run() {
                //Создаём всплывающее сообщение
                Toast errorToast = Toast.makeText(getActivity(), message,
                        Toast.LENGTH_SHORT);
                //Позиционируем всплывающее сообщение в центре экрана
                errorToast.setGravity(Gravity.CENTER, 0, 0);
                //Отображаем всплывающее сообщение
                errorToast.show();
            }
        });
    }

    private void closeForm() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once; a fragment coming back from the back stack keeps its view and the state
        // of its form.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.add_forum_fragment, container, false);
            ((TextView)rootView.findViewById(R.id.header_text)).setText(R.string.forum_data);

            //Получаем доступ к БД форумов
            forumRepository = new ForumDao(new ForumDatabaseHelper(getActivity()));

            //Получаем доступ к полям ввода, списку типов форумов и кнопке "Сохранить"
            final EditText nameEdit = rootView.findViewById(R.id.forum_dialog_name);
            final EditText linkEdit = rootView.findViewById(R.id.forum_dialog_link);
            final Spinner typeSpinner = rootView.findViewById(R.id.forum_dialog_type);
            final Button saveButton = rootView.findViewById(R.id.forum_dialog_save);
            final CheckBox reportBox = rootView.findViewById(R.id.forum_dialog_report);

            //Проверяем с чем нас вызвали, на добавление или на редактирование
            if (getArguments() != null) {
                //Если это редактирование, то берем запись о форуме
                forumItem = getArguments().getParcelable("FORUM_ITEM");
                if (forumItem != null) {
                    // The spinner position is the type plus one, so type -1 lands on position 0,
                    // the no-type entry.
                    typeSpinner.setSelection(forumItem.getType() + 1);
                    nameEdit.setText(forumItem.getName());
                    linkEdit.setText(forumItem.getStartUrl());
                }
                // In edit mode Save starts enabled; in add mode it waits for a recognised test or
                // a type choice.
                saveButton.setEnabled (true);
            } else {
                //Если это добавление, то ставим фокус ввода на имя,
                nameEdit.requestFocus();
                //Создаем новую запись о форуме и задаем ему начальные настройки
                forumItem = new ForumItem();
                // Defaults for a new record: theme "light_grey" and type -1, which matches spinner
                // position 0.
                forumItem.setTheme("light_grey");
                forumItem.setType(-1);
            }
            //Задаем обработчик кнопке тестирования
            rootView.findViewById(R.id.forum_dialog_test).setOnClickListener(
                    new ForumEditFragment.TestButtonListener(this, linkEdit, reportBox, typeSpinner, saveButton)
            );

            //Реагируем на нажатие на поле выбора типа
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    //Если тип выбран и у форума есть базовый адрес
                    boolean activatedSave = false;
                    // A type is taken from the spinner only once a base url exists, which the
                    // loader sets during a test; for example, position 3 sets type 2. Position 0,
                    // or no base url, leaves the type unchanged and disables Save.
                    if(position > 0 && forumItem.getBaseUrl() != null) {
                        //Делаем активными кнопку "Сохранить"
                        forumItem.setType(position-1);
                        activatedSave = true;
                    }
                    saveButton.setEnabled (activatedSave);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            //Если нажата кнопка "Сохранить"
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both fields are required; the link is read again from the text field, so
                    // edits made after the test replace the tested url.
                    if(nameEdit.getText().toString().isEmpty() ||
                            linkEdit.getText().toString().isEmpty()) {
                        showToast(getString(R.string.enter_all_data));
                    } else {
                        //Добавляем в запись о форуме название форума и стартовую ссылку
                        forumItem.setName(nameEdit.getText().toString());
                        forumItem.setStartUrl(linkEdit.getText().toString());

                        //Заносим данные о форуме в БД
                        forumRepository.saveForum(forumItem);

                        //Закрываем форму
                        closeForm();
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pops this fragment and puts a fresh instance into main_layout, built from the same
        // arguments, so the layout is inflated again for the new configuration; text typed since
        // opening is not carried over.
        getFragmentManager().popBackStack();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_layout, Fragment.instantiate(getActivity(), ForumEditFragment.class.getName(), getArguments()), "AFF");
        transaction.addToBackStack("CFF");
        transaction.commit();
    }
}
