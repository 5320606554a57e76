/*
 * Tests the converter's main window end to end. Each test builds the window on the Swing event
 * thread, reads its private widgets by reflection, and clicks buttons while a background thread
 * answers any file chooser or message dialog that appears. Opening a module ini file fills the
 * book checkboxes and the name fields. Saving writes a jar into the working folder, which the
 * tests open as a zip and check entry by entry against the template jar. Input files go in a JUnit
 * temporary folder, and saved jars are deleted in finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real window; the working folder is target/, which holds bq2jbible.jar. */
class bq2jBibleTest {
  /**
   * The path is relative to the working folder target/, so it resolves to the compiled test
   * resources.
   */
  private static final File MODULE = new File("test-classes/module/BibleQT.ini");
  private bq2jBible frame;
  @TempDir Path dir;

  @AfterEach
  void close() throws Exception {
    // Disposal runs on the event thread; startNeedsTemplateJar also calls this directly before
    // building its second window.
    SwingUtilities.invokeAndWait(() -> frame.dispose());
  }

  private void start() throws Exception {
    // invokeAndWait guarantees frame is assigned and shown before the caller reads any of its
    // fields.
    SwingUtilities.invokeAndWait(() -> {
      frame = new bq2jBible();
      frame.setVisible(true);
    });
  }

  /**
   * The names passed here must match the window's declared field names exactly, or
   * getDeclaredField throws NoSuchFieldException.
   */
  private Object field(String name) throws Exception {
    java.lang.reflect.Field f = bq2jBible.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(frame);
  }

  private String text(String name) throws Exception {
    return ((JTextField) field(name)).getText();
  }

  private boolean enabled(String name) throws Exception {
    return ((Component) field(name)).isEnabled();
  }

  /** Presses a button, answering its file dialog with file; returns the messages shown. */
  private String press(String name, File file) throws Exception {
    StringBuilder messages = new StringBuilder();
    // doClick blocks the event thread inside a modal dialog, so a separate thread polls every 50
    // ms and acts through invokeAndWait. A file chooser gets file and is approved. An option pane
    // has its message recorded and is disposed, which ends the modal wait.
    Thread answerer = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        try {
          for (Window w : Window.getWindows()) {
            Container pane = w instanceof JDialog ? ((JDialog) w).getContentPane() : null;
            // Only showing dialogs that have content are handled; the main frame and hidden
            // windows are skipped.
            if (pane != null && w.isShowing() && pane.getComponentCount() > 0) {
              Component c = pane.getComponent(0);
              SwingUtilities.invokeAndWait(() -> {
                if (c instanceof JFileChooser) {
                  ((JFileChooser) c).setSelectedFile(file);
                  ((JFileChooser) c).approveSelection();
                }
                if (c instanceof JOptionPane) {
                  messages.append(((JOptionPane) c).getMessage());
                  w.dispose();
                }
              });
            }
          }
          Thread.sleep(50);
        }
        catch (InterruptedException e) {
          return; // the press is over
        }
        catch (Exception e) {
          e.printStackTrace(); // a dialog closing while looked at; look again
        }
      }
    });
    answerer.start();
    AbstractButton button = (AbstractButton) field(name);
    // This returns only after the click handler and every dialog it opened have finished. The
    // poller is then interrupted and joined, so messages is complete before it is read.
    SwingUtilities.invokeAndWait(button::doClick);
    answerer.interrupt();
    answerer.join();
    return messages.toString();
  }

  private JCheckBox[] books() throws Exception {
    return (JCheckBox[]) field("checkBooks");
  }

  private boolean[] selected() throws Exception {
    JCheckBox[] books = books();
    boolean[] result = new boolean[books.length];
    for (int i = 0; i < books.length; i++) {
      result[i] = books[i].isSelected();
    }
    return result;
  }

  /**
   * The DataInputStream lets tests use readUTF, which reads strings with a two-byte length prefix,
   * as the saved entries are checked below.
   */
  private static DataInputStream entry(ZipFile zip, String name) throws IOException {
    return new DataInputStream(zip.getInputStream(zip.getEntry(name)));
  }

  /** Writes a BibleQT.ini of count books with the given header lines. */
  private File ini(int count, String... header) throws IOException {
    // Header lines come first, then BookQty and one FullName per book. For example, ini(2) adds
    // "BookQty = 2", "FullName = Книга 1" and "FullName = Книга 2". The file is always BibleQT.ini
    // in the temp folder, so a later call overwrites the earlier file.
    List<String> lines = new ArrayList<>(List.of(header));
    lines.add("BookQty = " + count);
    for (int i = 1; i <= count; i++) {
      lines.add("FullName = Книга " + i);
    }
    Path file = dir.resolve("BibleQT.ini");
    Files.write(file, lines, Charset.forName("CP1251"));
    return file.toFile();
  }

  @Test
  void startNeedsTemplateJar() throws Exception {
    start();
    assertEquals(" Готов.", text("txtStatus"));
    assertTrue(enabled("btnOpen"));
    close();
    // Moving the template jar away makes the second window start without it. The finally block
    // restores the jar even if start throws, so later tests still find it.
    File jar = new File("bq2jbible.jar"), away = new File("bq2jbible.jar.away");
    assertTrue(jar.renameTo(away));
    try {
      start();
    }
    finally {
      away.renameTo(jar);
    }
    assertTrue(text("txtStatus").contains("не обнаружен"));
    assertFalse(enabled("btnOpen"));
  }

  @Test
  void openListsBooks() throws Exception {
    start();
    assertEquals("", press("btnOpen", MODULE));
    List<String> names = new ArrayList<>();
    for (JCheckBox book : books()) {
      names.add(book.getText());
    }
    assertEquals(List.of("Бытие", "1 Царств", "Матфея"), names);
    assertEquals("Тестовая Библия", text("txtModuleName"));
    assertEquals(MODULE.getAbsolutePath(), text("txtPath"));
    assertEquals(" Открытый модуль содержит 3 книг.", text("txtStatus"));
    assertEquals("Библия", text("txtMidletName"));
    assertTrue(enabled("btnSave"));
    // For this three-book module the choice radios stay disabled, whereas choicesSelectBooks shows
    // them enabled for 77 books.
    assertFalse(enabled("radioNewTestament") || enabled("radioCanonical"));
  }

  @Test
  void openMissingFileShowsError() throws Exception {
    start();
    assertTrue(press("btnOpen", dir.resolve("BibleQT.ini").toFile())
               .startsWith("Невозможно открыть файл"));
  }

  @Test
  void openNamesNewTestamentAndSavesOnlyBibles() throws Exception {
    start();
    // With Bible = N the module keeps its own name and cannot be saved. With Bible = Y and 27
    // books, the name becomes Новый Завет and saving is allowed.
    press("btnOpen", ini(27, "BibleName = Радостная Весть", "Bible = N"));
    assertEquals("Радостная Весть", text("txtMidletName"));
    assertFalse(enabled("btnSave"));
    press("btnOpen", ini(27, "BibleName = Синодальный", "Bible = Y"));
    assertEquals("Новый Завет", text("txtMidletName"));
    assertTrue(enabled("btnSave"));
  }

  @Test
  void choicesSelectBooks() throws Exception {
    start();
    press("btnOpen", ini(77, "Bible = Y"));
    assertTrue(enabled("radioNewTestament") && enabled("radioCanonical"));
    boolean[] canonical = new boolean[77], newTestament = new boolean[77],
        oldTestament = new boolean[77], all = new boolean[77];
    // Canonical selects indexes 0 to 65 (66 books). New testament selects indexes 39 to 65 (27
    // books). Inversion selects every other book, including the 11 past index 65.
    for (int i = 0; i < 77; i++) {
      canonical[i] = i < 66;
      newTestament[i] = i > 38 && i < 66;
      oldTestament[i] = !newTestament[i];
      all[i] = true;
    }
    press("radioCanonical", null);
    assertArrayEquals(canonical, selected());
    press("radioNewTestament", null);
    assertArrayEquals(newTestament, selected());
    assertEquals("Новый Завет", text("txtMidletName"));
    press("radioInversion", null);
    assertArrayEquals(oldTestament, selected());
    assertEquals("Ветхий Завет", text("txtMidletName"));
    press("radioAll", null);
    assertArrayEquals(all, selected());
  }

  @Test
  void saveWritesCheckedBooks() throws Exception {
    start();
    press("btnOpen", MODULE);
    // Unchecking the second book leaves Бытие and Матфея, which appear in the jar as bible/1 and
    // bible/2.
    books()[1].setSelected(false);
    press("btnSave", null);
    // The jar takes the midlet name and lands in the working folder, hence the delete in finally.
    File saved = new File("Библия.jar");
    try (ZipFile jar = new ZipFile(saved); ZipFile template = new ZipFile("bq2jbible.jar")) {
      // Size is reported in whole kilobytes by integer division, so a 5000-byte jar would show 4
      // Кб.
      assertEquals(" Записан модуль из 2 книг (" + saved.length() / 1024 + " Кб).",
                   text("txtStatus"));
      assertEquals("[bible/1/1.txt, bible/1/2.txt, bible/2/1.txt, bible/2/2.txt, bible/index]",
                   jar.stream().map(e -> e.getName()).filter(e -> e.startsWith("bible/"))
                   .toList().toString());
      assertEquals("ru_RU\tРусский\n", entry(jar, "locale/locales").readUTF());
      assertArrayEquals(entry(template, "mobile/locale/ru_RU").readAllBytes(),
                        entry(jar, "locale/ru_RU").readAllBytes());
      assertEquals("MIDlet-Name: Библия\nMIDlet-1: Библия, /imgs/jBible.png, Main\n",
                   new String(entry(jar, "META-INF/MANIFEST.MF").readAllBytes(), "UTF-8"));
      assertArrayEquals(entry(template, "mobile/imgs/jBible.png").readAllBytes(),
                        entry(jar, "imgs/jBible.png").readAllBytes());
      DataInputStream verses = entry(jar, "bible/1/1.txt");
      assertEquals("В начале сотворил Бог небо и землю.\n", verses.readUTF());
      assertEquals("Земля же была безвидна и пуста, и тьма над бездною.\n", verses.readUTF());
      assertEquals("Так совершены небо и земля и все воинство их.\n",
                   entry(jar, "bible/1/2.txt").readUTF());
      // The index is a count byte, then for each book its name followed by three bytes, here 2, 2,
      // 2 for both books.
      DataInputStream index = entry(jar, "bible/index");
      assertEquals(2, index.readByte());
      for (String book : new String[] {"Бытие", "Матфея"}) {
        assertEquals(book, index.readUTF());
        assertArrayEquals(new byte[] {2, 2, 2}, index.readNBytes(3));
      }
    }
    finally {
      saved.delete();
    }
  }

  @Test
  void saveSecondModuleReportsErrorsAndKeepsItsText() throws Exception {
    start();
    press("btnOpen", MODULE);
    // Opening a second module replaces the first. Its single book points at a.htm, which does not
    // exist yet, so the first save reports an error.
    press("btnOpen", ini(1, "Bible = Y", "ChapterSign = <h4>", "VerseSign = <p>",
                         "PathName = a.htm", "ChapterQty = 2"));
    File saved = new File("Библия.jar");
    try {
      assertTrue(press("btnSave", null).startsWith("Невозможно записать модуль"));
      assertEquals(" Модуль не записан.", text("txtStatus"));
      // The file is written after the failed save, and the same open module then saves without
      // being reopened.
      Files.write(dir.resolve("a.htm"), List.of("<h4>", "<p>1 В 3 день.", "<h4>", "<p>1 Конец."),
                  Charset.forName("CP1251"));
      assertEquals("", press("btnSave", null));
      try (ZipFile jar = new ZipFile(saved)) {
        // The verse marker and leading number are stripped from "<p>1 В 3 день.", while the 3
        // inside the text stays.
        assertEquals("В 3 день.\n", entry(jar, "bible/1/1.txt").readUTF());
        DataInputStream index = entry(jar, "bible/index");
        assertEquals(1, index.readByte());
        assertEquals("Книга 1", index.readUTF());
        // Unlike the 2, 2, 2 of the three-book module, this book's index bytes are 2, 1, 1.
        assertArrayEquals(new byte[] {2, 1, 1}, index.readNBytes(3));
      }
    }
    finally {
      saved.delete();
    }
  }

  @Test
  void aboutNamesProgramAndVersion() throws Exception {
    start();
    String about = press("btnAbout", null);
    // The About dialog's message must name the program and the version string.
    assertTrue(about.contains("Конвертер BQ->jBible") && about.contains("версия: 1.10"));
  }
}
