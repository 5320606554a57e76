/*
 * Converts a BibleQuote module into a jBible jar through a Swing window. Opening a BibleQT.ini
 * fills one checkbox per book and records the module's chapter and verse markers, its
 * Strong's-number flag and its directory. Saving reuses that state to build a new jar. The jar
 * gets the mobile/ resources copied from bq2jbible.jar with a rewritten manifest, a Russian
 * locale, one entry per chapter of each checked book, and a binary bible/index. Opening must come
 * before saving, since the Save button is enabled only after a module with Bible = Y has been
 * read.
 */
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The frame is its own ActionListener: every button and radio button registers this, and
 * actionPerformed routes each event by comparing the event source.
 */
public class bq2jBible
    extends JFrame
    implements ActionListener {
  /** константы */
  public final static String APP_TITLE = "Конвертер BQ->jBible",
  APP_VERSION = "1.10", APP_DATE = "24.12.2007",
  JBIBLE_VERSION = "1.3.15", APP_DESCRIPTION = "конвертирование Библейских модулей"+
  "\nформата \u00abЦитата из Библии\u00bb в модули jBible"+
  "\n(Библия в мобильном телефоне, версия 1.3.15)",
  APP_DEVELOPERS = "Иван Иванов (http://developer.example)",
  APP_DEVELOPERS_CONTACT = "webmaster@developer.example",
  JBIBLE_JAR = "bq2jbible.jar",
  MOBILE_DIR = "mobile/",
  BIBLE_INDEX = "bible/index",
  JBIBLE_ICON = "mobile/imgs/jBible.png",
  BQ_INI = "BibleQT.ini", BQ_DIR = "C:/Program files/BibleQuote/";
  /** переменные */
  private JCheckBox[] checkBooks;
  /**
   * Set while reading the ini: isBible enables saving, and isStrongNumbers decides whether
   * DeleteStrongsN strips digit runs from verse text.
   */
  private boolean isBible, isStrongNumbers;
  /**
   * chapterSign and verseSign are the line prefixes that ReadBibleBook uses to split a book file,
   * and pathBQModule is the module directory with a trailing separator, to which each book's
   * PathName is appended.
   */
  private String chapterSign, verseSign, pathName, chapterQty,
      pathBQModule;
  /*
  Файловый диалог для выбора файла.
  */
  private JFileChooser chooserOpen = new JFileChooser();
  /**
   * Lets the chooser show directories so the user can navigate, while listing only files named
   * BibleQT.ini, matched case-insensitively.
   */
  private FileFilter filterBQ =
      new FileFilter() {
        public boolean accept(File f) {
          if (f.isDirectory()) {
            return true;
          }
          return f.getName().equalsIgnoreCase(BQ_INI);
        }

        public String getDescription() {
          return "Файлы " + BQ_INI;
        }
      };
  //Объявление переменных
  private JButton btnAbout;
  private JButton btnExit;
  private JButton btnOpen;
  private JButton btnSave;
  private ButtonGroup groupChoice;
  private JLabel labelChoice;
  private JLabel labelMidletName;
  private JLabel labelModuleName;
  private JLabel labelPath;
  private JPanel panelBooks;
  private JPanel panelMidlet;
  private JPanel panelModule;
  private JRadioButton radioAll;
  private JRadioButton radioInversion;
  private JRadioButton radioNewTestament;
  private JRadioButton radioCanonical;
  private JScrollPane scrollBooks;
  /**
   * Its text becomes the output jar's file name, the MIDlet-Name and MIDlet-1 values in the
   * manifest, and is switched between the Old and New Testament names by the inversion choice.
   */
  private JTextField txtMidletName;
  private JTextField txtModuleName;
  private JTextField txtPath;
  private JTextField txtStatus;
  /** Creates new form */
  public bq2jBible() {
    // Must run first, because the lines below use btnOpen and txtStatus, which are created there.
    initComponents();
    setTitle(APP_TITLE + " версия " + APP_VERSION + " от " + APP_DATE);
    //проверка наличия файла jbible
    File f = new File(JBIBLE_JAR);
    // The template jar is looked up relative to the working directory. Without it, Open stays
    // disabled, so no module can be loaded and Save is never enabled.
    if (!f.exists()) {
      btnOpen.setEnabled(false);
      txtStatus.setText(" Файл " + JBIBLE_JAR +
                        " не обнаружен. Продолжение работы невозможно.");
    }
    else {
      txtStatus.setText(" Готов.");
    }
    //Разрешить пользователю выбирать файлы
    chooserOpen.setFileSelectionMode(JFileChooser.FILES_ONLY);
  }
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {

    groupChoice = new ButtonGroup();
    btnExit = new JButton();
    btnOpen = new JButton();
    btnSave = new JButton();
    btnAbout = new JButton();
    panelModule = new JPanel();
    txtPath = new JTextField();
    labelPath = new JLabel();
    labelModuleName = new JLabel();
    txtModuleName = new JTextField();
    scrollBooks = new JScrollPane();
    panelBooks = new JPanel();
    panelMidlet = new JPanel();
    labelMidletName = new JLabel();
    txtMidletName = new JTextField();
    labelChoice = new JLabel();
    radioAll = new JRadioButton();
    radioCanonical = new JRadioButton();
    radioNewTestament = new JRadioButton();
    radioInversion = new JRadioButton();
    txtStatus = new JTextField();

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setTitle("Конвертор модулей BQ для j\u0411иблии");
    // Only the position matters here; the zero size is replaced when pack() computes the preferred
    // size at the end.
    setBounds(new Rectangle(150, 120, 0, 0));
    setResizable(false);
    btnExit.setText("Выход");
    btnExit.addActionListener(this);
    btnOpen.setText("Открыть");
    btnOpen.addActionListener(this);
    btnSave.setText("Записать");
    // Enabled by IniFileReader only once a module whose ini declares Bible = Y has been read.
    btnSave.setEnabled(false);
    btnSave.addActionListener(this);
    btnAbout.setText("О программе");
    btnAbout.setMargin(new Insets(2, 5, 2, 5));
    btnAbout.addActionListener(this);
    panelModule.setBorder(BorderFactory.createTitledBorder("Модуль Цитаты из Библии"));
    txtPath.setEditable(false);
    labelPath.setText("Путь:");
    labelModuleName.setText("Описание:");
    txtModuleName.setEditable(false);
    GroupLayout panelModuleLayout = new GroupLayout(panelModule);
    panelModule.setLayout(panelModuleLayout);
    panelModuleLayout.setHorizontalGroup(
        panelModuleLayout.createParallelGroup(GroupLayout.
                                              LEADING)
        .add(panelModuleLayout.createSequentialGroup().
             addContainerGap()
             .add(panelModuleLayout.createParallelGroup(
        GroupLayout.LEADING).add(labelPath)
                  .add(labelModuleName))
             .addPreferredGap(LayoutStyle.RELATED).
             add(panelModuleLayout.createParallelGroup(
        GroupLayout.LEADING)
                 .add(GroupLayout.TRAILING, txtPath,
                      GroupLayout.DEFAULT_SIZE, 392,
                      Short.MAX_VALUE)
                 .add(GroupLayout.TRAILING, txtModuleName,
                      GroupLayout.DEFAULT_SIZE,
                      392, Short.MAX_VALUE))
             .addContainerGap())
        );
    panelModuleLayout.setVerticalGroup(
        panelModuleLayout.createParallelGroup(GroupLayout.
                                              LEADING)
        .add(panelModuleLayout.createSequentialGroup().
             add(panelModuleLayout.createParallelGroup(
        GroupLayout.BASELINE).add(labelPath)
                 .add(txtPath, GroupLayout.PREFERRED_SIZE,
                      GroupLayout.DEFAULT_SIZE,
                      GroupLayout.PREFERRED_SIZE))
             .addPreferredGap(LayoutStyle.RELATED).
             add(panelModuleLayout.createParallelGroup(
        GroupLayout.BASELINE).add(labelModuleName)
                 .add(txtModuleName, GroupLayout.PREFERRED_SIZE,
                      GroupLayout.DEFAULT_SIZE,
                      GroupLayout.PREFERRED_SIZE))
             .addContainerGap(GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE))
        );
    // A placeholder layout that gives the book list its initial 379x163 size; IniFileReader swaps
    // it for a two-column GridLayout when a module is opened.
    GroupLayout panelBooksLayout = new GroupLayout(panelBooks);
    panelBooks.setLayout(panelBooksLayout);
    panelBooksLayout.setHorizontalGroup(
        panelBooksLayout.createParallelGroup(GroupLayout.LEADING).
        add(0, 379, Short.MAX_VALUE)
        );
    panelBooksLayout.setVerticalGroup(
        panelBooksLayout.createParallelGroup(GroupLayout.LEADING).
        add(0, 163, Short.MAX_VALUE)
        );
    scrollBooks.setViewportView(panelBooks);
    panelMidlet.setBorder(BorderFactory.createTitledBorder("Модуль j\u0411иблии"));
    labelMidletName.setText("Название:");
    labelChoice.setText("Выбрать:");
    // The group keeps the four choices mutually exclusive. They start disabled because their
    // handlers index checkBooks, which is null until a module is opened.
    groupChoice.add(radioAll);
    radioAll.setSelected(true);
    radioAll.setText("все книги");
    radioAll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    radioAll.setEnabled(false);
    radioAll.setMargin(new Insets(0, 0, 0, 0));
    radioAll.addActionListener(this);
    groupChoice.add(radioCanonical);
    radioCanonical.setText("канонические");
    radioCanonical.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    radioCanonical.setEnabled(false);
    radioCanonical.setMargin(new Insets(0, 0, 0, 0));
    radioCanonical.addActionListener(this);
    groupChoice.add(radioNewTestament);
    radioNewTestament.setText("Новый Завет");
    radioNewTestament.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    radioNewTestament.setEnabled(false);
    radioNewTestament.setMargin(new Insets(0, 0, 0, 0));
    radioNewTestament.addActionListener(this);
    groupChoice.add(radioInversion);
    radioInversion.setText("инверсия");
    radioInversion.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    radioInversion.setEnabled(false);
    radioInversion.setMargin(new Insets(0, 0, 0, 0));
    radioInversion.addActionListener(this);
    GroupLayout panelMidletLayout = new GroupLayout(panelMidlet);
    panelMidlet.setLayout(panelMidletLayout);
    panelMidletLayout.setHorizontalGroup(
        panelMidletLayout.createParallelGroup(GroupLayout.
                                              LEADING)
        .add(panelMidletLayout.createSequentialGroup().
             addContainerGap()
             .add(panelMidletLayout.createParallelGroup(
        GroupLayout.LEADING).add(labelMidletName)
                  .add(labelChoice)).addPreferredGap(
        LayoutStyle.RELATED).
             add(panelMidletLayout.createParallelGroup(
        GroupLayout.LEADING).add(txtMidletName,
        GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                 .add(panelMidletLayout.createSequentialGroup().
                      addPreferredGap(
                          LayoutStyle.RELATED).add(radioAll).
                      addPreferredGap(
                          LayoutStyle.RELATED)
                      .add(radioInversion)
                      .addPreferredGap(
                          LayoutStyle.RELATED).add(radioNewTestament)
                      .addPreferredGap(
                          LayoutStyle.RELATED)
                      .add(radioCanonical)))
             .addContainerGap())
        );
    panelMidletLayout.setVerticalGroup(
        panelMidletLayout.createParallelGroup(GroupLayout.
                                              LEADING)
        .add(panelMidletLayout.createSequentialGroup().
             add(panelMidletLayout.createParallelGroup(
        GroupLayout.BASELINE).add(labelMidletName)
                 .add(txtMidletName, GroupLayout.PREFERRED_SIZE,
                      GroupLayout.DEFAULT_SIZE,
                      GroupLayout.PREFERRED_SIZE)).
             addPreferredGap(LayoutStyle.RELATED,
                             GroupLayout.DEFAULT_SIZE,
                             Short.MAX_VALUE)
             .add(panelMidletLayout.createParallelGroup(
        GroupLayout.BASELINE).add(labelChoice)
                  .add(radioAll).add(radioNewTestament)
                  .add(radioCanonical).add(radioInversion))
             .addContainerGap())
        );
    txtStatus.setEditable(false);
    txtStatus.setFont(new Font("Tahoma", Font.BOLD, 11));
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup().
             addContainerGap()
             .add(layout.createParallelGroup(
        GroupLayout.LEADING).add(GroupLayout.TRAILING, panelModule,
        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .add(panelMidlet, GroupLayout.DEFAULT_SIZE,
                       GroupLayout.DEFAULT_SIZE,
                       Short.MAX_VALUE)
                  .add(GroupLayout.TRAILING, layout.createSequentialGroup().
                       addPreferredGap(
                           LayoutStyle.RELATED).
                       add(scrollBooks,
                           GroupLayout.DEFAULT_SIZE,
                           383, Short.MAX_VALUE).
                       addPreferredGap(
                           LayoutStyle.RELATED)
                       .add(layout.createParallelGroup(
        GroupLayout.LEADING)
                            .add(layout.createSequentialGroup().
                                 add(layout.createParallelGroup(
        GroupLayout.LEADING)
                                     .add(btnOpen,
                                          GroupLayout.DEFAULT_SIZE,
                                          92, Short.MAX_VALUE)
                                     .add(btnAbout,
                                          GroupLayout.DEFAULT_SIZE,
                                          92, Short.MAX_VALUE)
                                     .add(GroupLayout.TRAILING, btnSave,
                                          GroupLayout.DEFAULT_SIZE,
                                          92, Short.MAX_VALUE)
                                     )
                                 .addPreferredGap(
                                     LayoutStyle.RELATED)).
                            add(btnExit,
                                GroupLayout.DEFAULT_SIZE, 92,
                                Short.MAX_VALUE))))
             .addContainerGap()).add(txtStatus,
        GroupLayout.DEFAULT_SIZE, 501, Short.MAX_VALUE)
        );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup().
             add(panelModule, GroupLayout.PREFERRED_SIZE,
                 GroupLayout.DEFAULT_SIZE,
                 GroupLayout.PREFERRED_SIZE).
             addPreferredGap(LayoutStyle.RELATED)
             .add(panelMidlet, GroupLayout.PREFERRED_SIZE, 70,
                  GroupLayout.PREFERRED_SIZE)
             .addPreferredGap(LayoutStyle.RELATED)
             .add(layout.createParallelGroup(
        GroupLayout.LEADING, false)
                  .add(layout.createSequentialGroup().
                       add(btnOpen).addPreferredGap(
                           LayoutStyle.RELATED).
                       add(btnSave).
                       addPreferredGap(
                           LayoutStyle.RELATED)
                       .add(btnAbout).
                       addPreferredGap(
                           LayoutStyle.RELATED,
                           GroupLayout.DEFAULT_SIZE,
                           Short.MAX_VALUE)
                       .add(btnExit))
                  .add(scrollBooks, GroupLayout.PREFERRED_SIZE,
                       167, GroupLayout.PREFERRED_SIZE))
             .addPreferredGap(LayoutStyle.RELATED,
                              GroupLayout.DEFAULT_SIZE,
                              Short.MAX_VALUE)
             .add(txtStatus, GroupLayout.PREFERRED_SIZE,
                  GroupLayout.DEFAULT_SIZE,
                  GroupLayout.PREFERRED_SIZE))
        );
    // Sizes the non-resizable frame to the preferred sizes set by the layouts above.
    pack();
  }

  //обработка нажатий
  public void actionPerformed(ActionEvent evt) {
    // Sources are compared by identity, so only the eight components registered in initComponents
    // are handled; any other source is ignored.
    if (evt.getSource() == btnExit) {
      btnExitActionPerformed(evt);
    }
    else if (evt.getSource() == btnOpen) {
      btnOpenActionPerformed(evt);
    }
    else if (evt.getSource() == btnSave) {
      btnSaveActionPerformed(evt);
    }
    else if (evt.getSource() == btnAbout) {
      btnAboutActionPerformed(evt);
    }
    else if (evt.getSource() == radioAll) {
      radioAllActionPerformed(evt);
    }
    else if (evt.getSource() == radioCanonical) {
      radioCanonicalActionPerformed(evt);
    }
    else if (evt.getSource() == radioNewTestament) {
      radioNewTestamentActionPerformed(evt);
    }
    else if (evt.getSource() == radioInversion) {
      radioInversionActionPerformed(evt);
    }
  }

  private void btnAboutActionPerformed(ActionEvent evt) {
    JOptionPane.showMessageDialog(this,
                                  "Программа: "+APP_TITLE+
                                  "\nверсия: " + APP_VERSION + " (" +
                                  APP_DATE + ")"+
                                  "\n\nНазначение: "+APP_DESCRIPTION +
                                  "\n\nАвтор: "+APP_DEVELOPERS+
                                  "\nКонтакт: "+APP_DEVELOPERS_CONTACT,
                                  " О программе", JOptionPane.INFORMATION_MESSAGE);

  }

  /**
   * Checks every book of the loaded module.
   */
  private void radioAllActionPerformed(ActionEvent evt) {
    for (int i = 0; i < checkBooks.length; i++) {
      checkBooks[i].setSelected(true);
    }
  }
  //только канонические книги (первые 66)

  private void radioCanonicalActionPerformed(ActionEvent evt) {
    // Checks indices 0–65 and clears the rest. The choice is enabled only when the module has at
    // least 67 books, so at least one book is cleared.
    for (int i = 0; i < checkBooks.length; i++) {
      if (i < 66) {
        checkBooks[i].setSelected(true);
      }
      else {
        checkBooks[i].setSelected(false);
      }
    }
  }

  private void radioNewTestamentActionPerformed(ActionEvent evt) {
    // With fewer than 27 books, every book is checked as is.
    if (checkBooks.length < 27) {
      for (int i = 0; i < checkBooks.length; i++) {
        checkBooks[i].setSelected(true);
      }
    }
    else {
      for (int i = 0; i < checkBooks.length; i++) {
        // Otherwise only indices 39–65 are checked, which is 27 books. For a 77-book module, 0–38
        // and 66–76 are cleared.
        if (i > 38 && i < 66) {
          checkBooks[i].setSelected(true);
        }
        else {
          checkBooks[i].setSelected(false);
        }
      }
    }
    // Overwrites whatever name was typed, so the saved jar and manifest are named after this
    // choice.
    txtMidletName.setText("Новый Завет");
  }

  private void radioInversionActionPerformed(ActionEvent evt) {
    for (int i = 0; i < checkBooks.length; i++) {
      // Flips each checkbox, so choosing it twice restores the previous selection.
      checkBooks[i].setSelected(!checkBooks[i].isSelected());
    }
    // The rename applies only to modules with more than 26 books. A name starting with either
    // testament name is replaced entirely by the other one, and any other name is kept.
    if (checkBooks.length > 26) {
      if (txtMidletName.getText().startsWith("Новый Завет")) {
        txtMidletName.setText("Ветхий Завет");
      }
      else if (txtMidletName.getText().startsWith("Ветхий Завет")) {
        txtMidletName.setText("Новый Завет");
      }
    }
  }

  /**
   * Выбор файла BQ.INI
   * @param evt ActionEvent
   */
  private void btnOpenActionPerformed(ActionEvent evt) {
    try {
      //Задать каталог по умолчанию
      File d = new File(BQ_DIR);
      // Falls back to the chooser's own default when the BibleQuote directory does not exist.
      if (d.isDirectory()) {
        chooserOpen.setCurrentDirectory(d);
      }
      //добавление в него фильтра
      chooserOpen.setFileFilter(filterBQ);
      chooserOpen.setDialogTitle("Открыть файл " + BQ_INI);
      //Вывод диалога на экран
      int result = chooserOpen.showOpenDialog(this);
      // Cancelling or closing the dialog does nothing.
      if (result == JFileChooser.APPROVE_OPTION) {
        File f = chooserOpen.getSelectedFile();
        //проверка — существование или доступность для чтения
        if (f.exists() && f.canRead()) {
          IniFileReader(f.getAbsolutePath());
        }
        else {
          JOptionPane.showMessageDialog(this,
                                        "Невозможно открыть файл: " +
                                        f.getAbsolutePath(), "Ошибка",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    catch (Exception e) {
      // Any read or parse error is printed and shown. Fields and panels already changed by
      // IniFileReader stay as they were when the error occurred.
      System.out.println(e.getMessage());
      JOptionPane.showMessageDialog(this, "Невозможно открыть файл: " + e.getMessage(),
                                    "Ошибка", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Заполнение названиями книг.
   * @param ini название ini-файла
   * @throws IOException problem
   */
  private void IniFileReader(String ini) throws IOException {
    // Resets the type flags so that a module without a Bible or StrongNumbers line cannot inherit
    // Save or the stripping of Strong's numbers from the previously opened one.
    isBible = false;
    isStrongNumbers = false;
    // Counts FullName lines, so it ends as the last filled checkBooks index, which is the book
    // count minus one.
    int i = -1;
    txtPath.setText(ini);
    // Cuts the file name off the absolute path, e.g. C:/m/BibleQT.ini becomes C:/m/. This works
    // because the filter only admits names of exactly that length.
    pathBQModule = ini.substring(0, ini.length() - BQ_INI.length());
    panelBooks.removeAll();
    // Zero rows lets the grid grow to as many rows as needed for two checkboxes per row.
    panelBooks.setLayout(new GridLayout(0, 2)); //установить 2 колонки
    // The ini is decoded as CP1251.
    InputStreamReader f = new InputStreamReader(new FileInputStream(ini),
        "CP1251");
    BufferedReader reader = new BufferedReader(f);
    String s = null;
    while ( (s = reader.readLine()) != null) {
      if (s.startsWith("BibleName")) { //название на заставке
        // Offset 12 skips "BibleName = ". The parsing below assumes every key is followed by " = ".
        txtModuleName.setText(s.substring(12));
      }
      if (s.startsWith("Bible")) { //тип модуля
        // Also matches BibleName lines, so each line starting with Bible reassigns the flag and
        // the last one wins. Character 8 is the value in "Bible = Y".
        isBible = s.charAt(8) == 'Y';
      }
      if (s.startsWith("StrongNumbers")) { //есть ли стронговы номера
        // Character 16 is the value in "StrongNumbers = Y".
        isStrongNumbers = s.charAt(16) == 'Y';
      }
      if (s.startsWith("ChapterSign")) { // признак главы
        // Offset 14 skips "ChapterSign = "; the remainder is matched with startsWith against book
        // lines.
        chapterSign = s.substring(14);
      }
      if (s.startsWith("VerseSign")) { // признак стиха
        verseSign = s.substring(12);
      }
      if (s.startsWith("BookQty")) { // число книг
        checkBooks = new JCheckBox[Integer.parseInt(s.substring(10))];
      }
      if (s.startsWith("FullName")) { // название книги
        i++;
        // Offset 11 skips "FullName = ". Each book starts checked, and its array index is the
        // order of FullName lines, which SaveMidletFile later pairs with PathName lines.
        checkBooks[i] = new JCheckBox(ShortBookName(s.substring(11)), true);
        panelBooks.add(checkBooks[i]);
      }
    }
    // Lays out the newly added checkboxes; without it the replaced panel would not show them.
    validate(); // перерисовать с учётом новых компонентов
    reader.close();
    //разблокировать кнопки/поля
    if (isBible) {
      btnSave.setEnabled(true);
    }
    txtMidletName.setEnabled(true);
    radioAll.setEnabled(true);
    radioInversion.setEnabled(true);
    // i > 26 means at least 28 books, so a module holding only the 27 New Testament books cannot
    // pick that choice.
    radioNewTestament.setEnabled(i > 26); // если только новый завет, то не важно...
    // i > 65 means at least 67 books, i.e. more than the 66 that the canonical choice keeps.
    radioCanonical.setEnabled(i > 65); // есть неканонические книги
    // Exactly 27 books. The name defaults to the testament name, unless the module description
    // starts with Радостная.
    if (i == 26) {
      if (txtModuleName.getText().startsWith("Радостная")) {
        txtMidletName.setText("Радостная Весть");
      }
      else {
        // для других переводов значения по умолчанию
        txtMidletName.setText("Новый Завет");
      }
    }
    else {
      txtMidletName.setText("Библия");
    }
    // i + 1 converts the last index back to a count; an ini with no FullName lines reports 0.
    txtStatus.setText(" Открытый модуль содержит "+(i+1)+" книг.");
  }

  /**
   * Короткое название книги.
   * @param bookName String
   * @return String
   */
  private String ShortBookName(String bookName) {
    // Drops the leading preposition, e.g. "К Римлянам" becomes "Римлянам".
    if (bookName.startsWith("К ")) {
      return bookName.substring(2);
    }
    if (bookName.startsWith("От ")) {
      return bookName.substring(3);
    }
    // Removes the hyphen and the one character after it, e.g. "1-е Царств" becomes "1 Царств". A
    // hyphen at position 0 is left alone.
    if (bookName.indexOf('-') > 0) {
      return bookName.substring(0, bookName.indexOf('-')) +
          bookName.substring(bookName.indexOf('-') + 2);
    }
    return bookName;
  }

  /**
   * Сохранить jbible jar файл.
   * @param evt ActionEvent
   */
  private void btnSaveActionPerformed(ActionEvent evt) {
    try {
      // The jar is written to the working directory under the midlet name, replacing any existing
      // file with that name.
      SaveMidletFile(txtMidletName.getText() + ".jar");
    }
    catch (Exception e) {
      // Errors, including a missing locale or a failing book file, are printed and shown. The
      // output file may already exist at that point.
      System.out.println(e.getMessage());
      txtStatus.setText(" Модуль не записан.");
      JOptionPane.showMessageDialog(this, "Невозможно записать модуль: " + e.getMessage(),
                                    "Ошибка", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Сохранить jbible jar файл.
   * @param saveFile название сохраняемого файла
   * @throws IOException problem
   */
  private void SaveMidletFile(String saveFile) throws IOException {
    //файл, куда будет записываться
    FileOutputStream out = new FileOutputStream(saveFile);
    // dos wraps zipOut, so each writeUTF goes into whichever zip entry is currently open.
    ZipOutputStream zipOut = new ZipOutputStream(out); //поток для записи
    DataOutputStream dos = new DataOutputStream(zipOut);
    // Used only at the end to report the size of the finished file.
    File fileJAR = new File(saveFile);
    byte[] buf = new byte[1024]; //массив для переноса потоков
    //ключи поиска в манифесте
    String MIDletName = "MIDlet-Name: ", MIDlet1 = "MIDlet-1: ";
    //jar-файл, из которого берутся ресурсы
    ZipFile jarFile = new ZipFile(JBIBLE_JAR);

    //сохранить локали
    ZipEntry localesFile = new ZipEntry("locale/locales"); //список локалей
    zipOut.putNextEntry(localesFile);
    // writeUTF stores a two-byte length followed by modified UTF-8, not plain text.
    dos.writeUTF("ru_RU\tРусский\n");
    dos.flush();
    zipOut.closeEntry();
    //Сохранить Ресурсы
    JarFile distFile = new JarFile(JBIBLE_JAR);
    ZipEntry newEntry = new ZipEntry("locale/ru_RU");
    zipOut.putNextEntry(newEntry);
    // The locale is taken from inside the template jar's mobile/ folder. If it is absent, the
    // IOException aborts the whole save.
    JarEntry currEntry = distFile.getJarEntry(MOBILE_DIR + "locale/ru_RU");
    if (currEntry == null) {
      throw new IOException("Плохая локаль в "+JBIBLE_JAR+" jar файле.");
    }
    InputStream is = distFile.getInputStream(currEntry);
    // Copies in chunks of up to 1024 bytes for as long as the stream reports available bytes.
    while (is.available() > 0) {
      int len = is.read(buf);
      zipOut.write(buf, 0, len);
    }
    is.close();
    zipOut.closeEntry();

    //сменить файл jar
    Enumeration en = jarFile.entries();
    while (en.hasMoreElements()) { //просмотреть содержимое jar файла
      ZipEntry entry = (ZipEntry) en.nextElement();
      // Copies everything under mobile/ except the folder entry itself and the bible and locale
      // subtrees, because those entries are written by this method instead.
      if (entry.getName().startsWith(MOBILE_DIR) && entry.getName().length() >
          MOBILE_DIR.length() &&
          !entry.getName().startsWith(MOBILE_DIR + "bible") &&
          !entry.getName().startsWith(MOBILE_DIR + "locale")) {
        //открыть поток на входе на чтение
        InputStream inp = jarFile.getInputStream(entry);
        // The manifest is rewritten line by line as UTF-8, while every other resource is copied
        // byte for byte.
        if (entry.getName().equals(MOBILE_DIR + "META-INF/MANIFEST.MF")) { //если
          //МАНИФЕСТный файл, тогда читаем строку
          entry = new ZipEntry(entry.getName()
                               .substring(MOBILE_DIR.length())); // пропускаем "mobile/"
          zipOut.putNextEntry(entry); //открыть поток для записи
          //поток чтения на входе
          BufferedReader reader;
          //поток чтения
          reader = new BufferedReader(new InputStreamReader(inp, "UTF-8"));
          //поток,куда записываем
          OutputStreamWriter writer = new OutputStreamWriter(zipOut, "UTF-8");
          //построчное чтение
          for (String line = reader.readLine(); line != null;
               line = reader.readLine()) {
            if (line.startsWith(MIDletName)) {
              // The whole MIDlet-Name value becomes the trimmed midlet name.
              line = MIDletName + txtMidletName.getText().trim();
            } //trim - удаление начальных и замыкающих пробельных символов
            if (line.startsWith(MIDlet1)) {
              // Only the part before the first comma is replaced, e.g. "MIDlet-1: X, icon, class"
              // becomes "MIDlet-1: <name>, icon, class". A MIDlet-1 line without a comma makes
              // substring throw.
              line = MIDlet1 + txtMidletName.getText().trim() +
                  line.substring(line.indexOf(','));
            }
            writer.write(line + "\n");
          }
          // The writer buffers encoded characters, so it must be flushed before the next entry
          // starts. It is not closed, because closing it would also close zipOut.
          writer.flush();
        }
        else {
          // Strips the "mobile/" prefix, e.g. mobile/imgs/jBible.png is stored as imgs/jBible.png.
          entry = new ZipEntry(entry.getName().substring(MOBILE_DIR.length())); // пропускаем "mobile/"
          zipOut.putNextEntry(entry);
          while (inp.available() > 0) {
            int len = inp.read(buf);
            zipOut.write(buf, 0, len);
          }
        }
        inp.close();
      }
    }
    zipOut.closeEntry();
    //подсчёт выбранных книг
    int n = 0;
    for (int i = 0; i < checkBooks.length; i++) {
      if (checkBooks[i].isSelected()) {
        n++;
      }
    }
    // One row per checked book, in checkbox order; each row receives that book's verse count per
    // chapter.
    int[][] verseCount = new int[n][];
    // The ini is read a second time, again as CP1251. Only the keys PathName and ChapterQty and
    // the book file names are used.
    InputStreamReader f = new InputStreamReader(new FileInputStream(txtPath.getText()),
        "CP1251");
    BufferedReader readini = new BufferedReader(f);
    ArrayList bookNames = new ArrayList();
    ArrayList bibleBook = new ArrayList();
    ArrayList chapterVerses = new ArrayList();
    String s = null;
    // i follows PathName lines as indices into checkBooks, while n restarts to number the selected
    // books from 1.
    int i = -1, j;
    n = 0;
    //снова поток для чтения...
    while ( (s = readini.readLine()) != null) {
      // Offset 11 skips "PathName = ". Each PathName advances i, so PathName lines must pair
      // one-to-one, in the same order, with the FullName lines read earlier.
      if (s.startsWith("PathName")) {
        i++;
        if (checkBooks[i].isSelected()) {
          n++;
          bibleBook.clear();
          bibleBook = ReadBibleBook(pathBQModule + s.substring(11));
          verseCount[n - 1] = new int[bibleBook.size()]; //число глав
          for (int chapter = 0; chapter < bibleBook.size(); chapter++) {
            // Books are renumbered by selection order and chapters count from 1. For example, if
            // only books at indices 39 and 40 are checked, the first becomes bible/1/1.txt,
            // bible/1/2.txt, and so on.
            ZipEntry chaptersBook = new ZipEntry("bible/" + n +
                "/" +
                (chapter + 1) + ".txt");
            zipOut.putNextEntry(chaptersBook);
            chapterVerses.clear();
            chapterVerses = ReadBibleBookChapterVerses( (String) bibleBook.get(
                chapter));
            verseCount[n - 1][chapter] = chapterVerses.size();
            for (int verse = 0; verse < chapterVerses.size(); verse++) {
              // Each verse becomes one writeUTF record with a trailing newline; a verse over 65535
              // encoded bytes makes writeUTF throw.
              dos.writeUTF( (String) chapterVerses.get(verse) + "\n");
            }
            zipOut.closeEntry();
          }
        }
      }
      // Relies on i set by the preceding PathName line; a ChapterQty line before any PathName
      // makes checkBooks[-1] throw. Names are added in the same order as the verseCount rows,
      // which the index loop below depends on.
      if (s.startsWith("ChapterQty")) {
        chapterQty = s.substring(13);
        if (checkBooks[i].isSelected()) {
          bookNames.add(checkBooks[i].getText());
        }
      }
    }
    readini.close(); //закрыть поток для ini
    //создание index
    ZipEntry indexFile = new ZipEntry(BIBLE_INDEX);
    zipOut.putNextEntry(indexFile);
    // The index layout is: a book count byte, then for each book its UTF name, a chapter count
    // byte and one verse count byte per chapter. writeByte keeps only the low 8 bits, so 256 would
    // be stored as 0.
    dos.writeByte(bookNames.size()); //(хорошо byte записывается как byte: 1
    // байт)
    for (i = 0; i < bookNames.size(); i++) { //просмотреть список названий
      dos.writeUTF( (String) bookNames.get(i));
      dos.writeByte(verseCount[i].length);
      for (j = 0; j < verseCount[i].length; j++) { //глав
        dos.writeByte(verseCount[i][j]); //число стихов в главе
      }
    }
    dos.flush();
    zipOut.closeEntry();
    // Also closes the underlying file stream, so the length read below is the final size.
    zipOut.close(); //закрыть записываемый jar файл
    jarFile.close();
    distFile.close();
    // Integer division rounds down, e.g. 150000 bytes reports 146 KB.
    txtStatus.setText(" Записан модуль из " + n +
                      " книг (" + (fileJAR.length() / 1024) + " Кб).");
  }

  /**
   * Read Bible BOOK.
   * @param bookFile bookFile
   * @throws IOException ошибка чтения
   * @return ArrayList
   */
  private ArrayList ReadBibleBook(String bookFile) throws IOException {
    ArrayList result = new ArrayList(); //главы книги
    // Prints each book path to standard output as it is read.
    System.out.println(bookFile);
    // Book files are decoded as CP1251, like the ini.
    InputStreamReader fr = new InputStreamReader(new FileInputStream(bookFile), "CP1251");
    BufferedReader readbook = new BufferedReader(fr); // поток для книги
    // Both start as the "" literal. The != "" checks below compare references, so they test
    // whether anything has been stored since the last reset to that literal.
    String verse = "", chapter = "";
    for (String s = null; (s = readbook.readLine()) != null; ) {
      // A chapter marker closes the pending chapter after adding its last verse, even when that
      // verse is its only one. The first marker finds nothing stored and adds nothing, and the
      // marker line itself is discarded.
      if (s.startsWith(chapterSign)) {
        if (chapter != "" || verse != "") {
          if (verse != "") {
            chapter += verse.trim() + "\n"; //последний стих предыдущей главы
            verse = "";
          }
          result.add(chapter);
        }
        chapter = "";
        continue;
      }
      if (s.startsWith(verseSign)) {
        if (verse != "") {
          chapter += verse.trim() + "\n";
        }
        // Tags go first, then Strong's numbers, then the verse number. DeleteStrongsN keeps a
        // number at the very start of the line, since no space precedes it, and DeleteVNumber then
        // cuts it with its space, e.g. "<p>1 Текст" becomes "Текст".
        verse = DeleteVNumber(DeleteStrongsN(StripTags(s))); //начало нового стиха
      }
      else if (StripTags(s) != "" && verse != "") {
        verse = verse.trim() + " " + DeleteStrongsN(StripTags(s)); //продолжение стиха
      }
    }
    readbook.close();
    if (verse != "") { //последний стих книги
      chapter += verse.trim() + "\n";
    }
    // The final chapter is always added, so every book yields at least one chapter, even if that
    // chapter is empty.
    result.add(chapter); //последняя глава
    return result;
  }

  /**
   * Read Bible BOOK CHAPTER VERSES.
   * @param chapterStr chapterStr
   * @throws IOException ошибка чтения
   * @return ArrayList
   */
  private ArrayList ReadBibleBookChapterVerses(String chapterStr) throws
      IOException {
    ArrayList result = new ArrayList();
    // Each step jumps past the next newline. For example, "a\nb\n" yields "a" and "b", and an
    // empty string yields an empty list. Text after the last newline makes indexOf return -1 and
    // substring throw, but chapters built by ReadBibleBook always end in a newline.
    for (int pointer = 0; pointer < chapterStr.length();
         pointer = chapterStr.indexOf("\n", pointer) + 1) {
      result.add(chapterStr.substring(pointer, chapterStr.indexOf("\n", pointer)));
    }
    return result;
  }

  /**
   * Удаление тегов.
   * @param verse verse
   * @return verse
   */
  private String StripTags(String verse) {
    // Returns the same string when there is no '<' at all.
    if (verse.indexOf('<') < 0) {
      return verse;
    }
    String result = "";
    boolean flagRead = true;
    // Drops every character from '<' through the next '>', e.g. "<b>Текст</b>" becomes "Текст". A
    // '<' without a closing '>' drops the rest of the line.
    for (int i = 0; i < verse.length(); i++) {
      if (verse.charAt(i) == '<') {
        flagRead = false; //найдена метка 'открывающая'
      }
      else if (verse.charAt(i) == '>') {
        flagRead = true; //найдена метка 'закрывающая'
      }
      else {
        if (flagRead) {
          result += verse.substring(i, i + 1);
        }
      }
    }
    return result;
  }

  /**
   * DeleteStrongsN.
   * @param verse verse
   * @return verse
   */
  private String DeleteStrongsN(String verse) {
    if (! isStrongNumbers) {
      return verse;
    }
    String result = "";
    // The appended space lets charAt(i + 1) look ahead at the last real character, and the loop
    // stops before it so the space itself is never copied.
    verse += " ";
    boolean flagRead = true;
    for (int i = 0; i < verse.length() - 1; i++) {
      // A space followed by a digit starts a skip that covers the space and the digits. The next
      // non-digit resumes copying. For example, "a 12 b 3" gives "a b".
      if ( (verse.charAt(i) == ' ') &&
           (verse.charAt(i + 1) >= '0' && verse.charAt(i + 1) <= '9')) {
        flagRead = false; //начинается номер Стронга
      }
      else if (verse.charAt(i) < '0' || verse.charAt(i) > '9') {
        flagRead = true; //номер Стронга закончился
      }
      if (flagRead) {
        result += verse.substring(i, i + 1);
      }
    }
    return result.trim();
  }

  /**
   * Delete Verse Number.
   * @param verse строка стиха
   * @return verse
   */
  private String DeleteVNumber(String verse) {
    // Cuts everything up to and including the first space. With no space, indexOf gives -1, the
    // start index becomes 0, and the string is returned whole.
    return verse.substring(verse.indexOf(' ') + 1);
  }

  /**
   * Get Verse Numbers.
   * @param chapter текст главы
   * @return int
   */
  private int GetVerseNumbers(String chapter) {
    // Counts the newlines plus one, e.g. "a\nb" gives 2 and "a\nb\n" gives 3.
    int result = 1;
    for (int i = 0; i < chapter.length(); i++) {
      if (chapter.charAt(i) == '\n') {
        result++;
      }
    }
    return result;
  }

  /**
   * Завершение программы кнопкой 'Выход'.
   * @param evt ActionEvent
   */
  private void btnExitActionPerformed(ActionEvent evt) {
    // Ends the JVM at once, as closing the window does through EXIT_ON_CLOSE.
    System.exit(0);
  }

  /**
   * @param args the command line argument
   */
  public static void main(String[] args) {
    // The frame is created and shown on the event dispatch thread, where Swing components are
    // meant to be built.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        new bq2jBible().setVisible(true);
      }
    });
  }
}
