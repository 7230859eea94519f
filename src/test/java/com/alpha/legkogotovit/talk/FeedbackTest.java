/*
 * Covers the feedback topics list, FeedbackActivity, and a topic's message room, RoomActivity.
 * topics() opens the list and waits until the topic "Предложение" is shown, which means the first
 * load has ended. newTopic sends the open form and waits for the new title and the success toast.
 * posts reads each Message's post straight from the adapter, index 0 being the newest. Topics and
 * messages created in a test stay on the server, so screens reopened later in that test see them.
 */
package com.alpha.legkogotovit.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.feadback.FeedbackActivity;
import com.alpha.legkogotovit.feadback.RoomActivity;
import com.alpha.legkogotovit.items.Message;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: feedback topics (FeedbackActivity) and their messages (RoomActivity) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	static FeedbackActivity topics() {
		FeedbackActivity a = Drive.launch(FeedbackActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
		Ui.await(a.getWindow().getDecorView(), "Предложение");
		return a;
	}

	static void newTopic(FeedbackActivity a, String theme, String text) {
		Dialog form = Ui.dialog();
		Ui.type(form, R.id.roomTheme, theme, R.id.commentField, text);
		form.findViewById(R.id.addCommentButton).performClick();
		Ui.await(a.getWindow().getDecorView(), theme);
		assertEquals("Ваше сообщение успешно отправлено", ShadowToast.getTextOfLatestToast());
	}

	static List<String> posts(RoomActivity r) {
		ListView list = (ListView) r.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		// The adapter also counts rows that are not drawn, so later pages loaded on scroll are
		// included.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Message) list.getAdapter().getItem(i)).getPost());
		return out;
	}

	@Test
	public void topicsAreCreatedRefreshedAndDeleted() {
		FeedbackActivity a = topics();
		Ui.menu(a, "Новое сообщение");
		assertTrue(Ui.dialog().findViewById(R.id.userNameField).isEnabled());
		// newTopic fills only the theme and the text, so the first form's name is typed here.
		Ui.type(Ui.dialog(), R.id.userNameField, "Анна");
		newTopic(a, "Первая тема", "Текст первой темы");
		a.findViewById(R.id.button_add_message).performClick();
		// The name saved by the first post disables the name field in the next form.
		assertFalse("the saved name is kept", Ui.dialog().findViewById(R.id.userNameField).isEnabled());
		newTopic(a, "Вторая тема", "Текст второй темы");
		Ui.menu(a, "Обновить");
		Drive.idle(1000);
		List<String> shown = Drive.texts(a.findViewById(android.R.id.list));
		// After refresh the newer topic comes first, and the line after a title is its message
		// count.
		assertTrue(shown.toString(), shown.indexOf("Вторая тема") < shown.indexOf("Первая тема"));
		assertEquals("Сообщений: 2", shown.get(shown.indexOf("Вторая тема") + 1));
		// Refresh must not add a second title bar or slide-out menu to their containers.
		assertEquals("one title bar", 1, ((ViewGroup) a.findViewById(R.id.titlePlace)).getChildCount());
		assertEquals("one slide-out menu", 1, ((ViewGroup) a.findViewById(R.id.menuPlace)).getChildCount());

		Ui.row(a, "Первая тема", true);
		Ui.popup("Удалить");
		// The positive button confirms the delete; the "Удалено" toast must come within 5000.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Drive.until(() -> "Удалено".equals(ShadowToast.getTextOfLatestToast()), 5000));
		FeedbackActivity again = topics();
		Ui.await(again.getWindow().getDecorView(), "Вторая тема");
		// A fresh list still holds the other topic but no longer the deleted one.
		assertNull(Drive.find(again.getWindow().getDecorView(), "Первая тема"));
	}

	@Test
	public void aTopicShowsItsMessagesOlderOnScrollSendsAndRefreshes() throws Exception {
		Ui.row(topics(), "Рецепт не открывается", false);
		Intent open = Drive.nextStarted(2000);
		RoomActivity r = Drive.launch(RoomActivity.class, open);
		// A room opened with no saved room name first asks for one.
		Ui.type(Ui.dialog(), R.id.usernameField, "Игорь");
		Ui.dialog().findViewById(R.id.saveUserNameButton).performClick();
		ListView list = (ListView) r.findViewById(android.R.id.list);
		// The first load gives 10 messages; selecting the last one, index 9, loads two older ones
		// at the end, making 12.
		assertTrue(Drive.until(() -> list.getCount() == 10, Ui.WAIT));
		assertEquals("Рады помочь! Приятного аппетита.", posts(r).get(0));
		list.setSelection(9);
		assertTrue("older messages on scroll", Drive.until(() -> list.getCount() == 12, Ui.WAIT));
		assertEquals("Рецепт «Борщ» не открывается, висит загрузка.", posts(r).get(11));
		list.setSelection(0);
		for (String text : new String[] {"Первое новое", "Второе новое", "Третье новое"}) {
			// before is read anew on each pass, so the wait expects exactly one more row for each
			// message sent.
			int before = list.getCount();
			Ui.type(r, R.id.edit_message, text);
			r.findViewById(R.id.send_message_button).performClick();
			assertTrue(Drive.until(() -> list.getCount() == before + 1, Ui.WAIT));
			assertEquals(text, posts(r).get(0));
		}
		// Posts an answer straight through the server's API, as another user would; opening the
		// stream sends the request, and the body is not read.
		new URL("http://www.recipes-app.example/get/api_v2/api.php?action=addRoomMessage&pid=3&userName=Support&commentText=Answer").openStream().close();
		Ui.menu(r, "Обновить");
		assertTrue("a new answer on refresh", Drive.until(() -> posts(r).get(0).equals("Answer"), Ui.WAIT));
		r.onBackPressed();

		Ui.row(topics(), "Рецепт не открывается", false);
		open = Drive.nextStarted(2000);
		// The list now counts 16 messages for this topic: the 12 loaded, the three sent and the
		// answer.
		assertEquals(16, open.getIntExtra("count", 0));
		RoomActivity back = Drive.launch(RoomActivity.class, open);
		assertTrue(Drive.until(() -> posts(back).size() == 10, Ui.WAIT));
		// A fresh room loads the newest 10 again: the answer, the three sent in reverse order,
		// then the message that was newest before.
		assertEquals(List.of("Answer", "Третье новое", "Второе новое", "Первое новое", "Рады помочь! Приятного аппетита."), posts(back).subList(0, 5));
	}

	@Test
	public void aRefreshBeforeTheFirstAnswerLoadsTheRoom() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtra("roomId", 2).putExtra("count", 1);
		ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class, open).create();
		// The menu item is clicked between create and start, before any load has run; the room
		// must still show its one message.
		room.get().MainMenuOnClickItem(13, null, "");
		RoomActivity r = room.start().postCreate(null).resume().visible().get();
		ListView list = (ListView) r.findViewById(android.R.id.list);
		assertTrue(Drive.until(() -> list.getCount() == 1, Ui.WAIT));
	}

	@Test
	public void theFormsRefuseBadInput() {
		FeedbackActivity a = topics();
		a.findViewById(R.id.button_add_message).performClick();
		Dialog form = Ui.dialog();
		// Each case is a name, a theme, a text and the expected toast; here a two-letter name is
		// refused, and so is a one-letter theme.
		String[][] cases = {
				{"", "Тема", "Текст сообщения", "Вы не указали ваше имя"},
				{"Ан", "Тема", "Текст сообщения", "Указанное имя слишком короткое"},
				{"Анна", "Тема", "", "Комментарий слишком короткий"},
				{"Анна", "Тема", "ж".repeat(2001), "Комментарий слишком длинный"},
				{"Анна", "Т", "Текст сообщения", "Вы не указали тему сообщения"}};
		for (String[] c : cases) {
			Ui.type(form, R.id.userNameField, c[0], R.id.roomTheme, c[1], R.id.commentField, c[2]);
			form.findViewById(R.id.addCommentButton).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertTrue(form.isShowing());
		}

		Intent open = new Intent(a, RoomActivity.class).putExtra("roomId", 2).putExtra("count", 1);
		RoomActivity r = Drive.launch(RoomActivity.class, open);
		Dialog name = Ui.dialog();
		// " А " is refused as too short, and the name dialog stays open.
		Ui.type(name, R.id.usernameField, " А ");
		name.findViewById(R.id.saveUserNameButton).performClick();
		assertEquals("Указанное имя слишком короткое", ShadowToast.getTextOfLatestToast());
		assertTrue(name.isShowing());
		ListView list = (ListView) r.findViewById(android.R.id.list);
		assertTrue(Drive.until(() -> list.getCount() == 1, Ui.WAIT));
		// An empty text and the four-character "Ага!" are both refused; after the idle the list
		// still has only its one message, so neither was sent.
		for (String text : new String[] {"", "Ага!"}) {
			Ui.type(r, R.id.edit_message, text);
			r.findViewById(R.id.send_message_button).performClick();
			assertEquals("Комментарий слишком короткий", ShadowToast.getTextOfLatestToast());
		}
		Drive.idle(1000);
		assertEquals(1, list.getCount());
	}
}
