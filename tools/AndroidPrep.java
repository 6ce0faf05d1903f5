import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The part of an Android build that Maven lacks, for a Robolectric test run.
 * Run by exec-maven-plugin in generate-sources:
 *
 *   java tools/AndroidPrep.java KEY=VALUE...
 *
 *   mainAars, testAars  files written by dependency:build-classpath -DincludeTypes=aar
 *   classes, testClasses  where the classes of main / test-only AARs go
 *                         (Maven puts no AAR on a class path)
 *   manifest, res       the app's AndroidManifest.xml and res/
 *   framework           framework-res.apk for aapt -I (Debian: android-framework-res)
 *   work                scratch folder (AAR res/ copies)
 *   apk                 resource APK to write (Robolectric: android_resource_apk)
 *   rJava               where aapt writes R.java for every AAR that has an R (the app's own
 *                       R.java stays in src/main/java: res/values/public.xml pins its ids)
 *   AARs' assets/ go into the APK too (pdfbox-android reads its fonts and glyph lists from there).
 *
 * Debian's aapt is aapt1 from Android 10: AAR values written by aapt2 need two
 * fixes (<id> tags; attrs newer than API 29 such as android:lStar).
 */
public class AndroidPrep {
  static Map<String, String> opt = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) opt.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
    List<String> main = readList(opt.get("mainAars"));
    List<String> test = new ArrayList<>(readList(opt.get("testAars")));
    test.removeAll(main);

    copyClasses(main, Paths.get(opt.get("classes")));
    copyClasses(test, Paths.get(opt.get("testClasses")));

    // res/ of every AAR (aapt1-compatible), and the packages that need an R class
    Path work = Paths.get(opt.get("work"));
    deleteTree(work);
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", opt.get("manifest"), "-S", opt.get("res"),
        "-I", opt.get("framework"), "-F", opt.get("apk"), "-J", opt.get("rJava")));
    Set<String> rPackages = new TreeSet<>();
    for (String aar : concat(main, test)) {
      String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
      try (ZipFile zip = new ZipFile(aar)) {
        ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + aar);
        ZipEntry rTxt = zip.getEntry("R.txt");
        if (rTxt != null && !text(zip, rTxt).isBlank()) rPackages.add(m.group(1));
        boolean hasRes = false;
        for (ZipEntry e : Collections.list(zip.entries())) {
          if (e.isDirectory() || !e.getName().startsWith("assets/")) continue;
          Path target = work.resolve(e.getName());
          Files.createDirectories(target.getParent());
          try (InputStream in = zip.getInputStream(e)) { Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING); }
        }
        for (ZipEntry e : Collections.list(zip.entries())) {
          if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
          Path target = work.resolve(name).resolve(e.getName());
          Files.createDirectories(target.getParent());
          if (e.getName().matches("res/values[^/]*/.*\\.xml")) {
            Files.writeString(target, forAapt1(text(zip, e)));
          } else {
            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, target); }
          }
          hasRes = true;
        }
        if (hasRes) { aapt.add("-S"); aapt.add(work.resolve(name).resolve("res").toString()); }
      }
    }
    if (Files.isDirectory(work.resolve("assets"))) { aapt.add("-A"); aapt.add(work.resolve("assets").toString()); }
    String appPackage = manifestPackage(Paths.get(opt.get("manifest")));
    rPackages.remove(appPackage);
    if (!rPackages.isEmpty()) { aapt.add("--extra-packages"); aapt.add(String.join(":", rPackages)); }

    Files.createDirectories(Paths.get(opt.get("apk")).getParent());
    deleteTree(Paths.get(opt.get("rJava")));
    Files.createDirectories(Paths.get(opt.get("rJava")));
    Process p;
    try {
      p = new ProcessBuilder(aapt).inheritIO().start();
    } catch (IOException e) {
      throw new IllegalStateException("aapt not found: apt-get install aapt android-framework-res", e);
    }
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
    Files.deleteIfExists(Paths.get(opt.get("rJava")).resolve(appPackage.replace('.', '/')).resolve("R.java"));
    System.out.println("AndroidPrep: " + main.size() + " main + " + test.size() + " test-only AARs; "
        + "R classes for " + (rPackages.size() + 1) + " packages; " + opt.get("apk"));
  }

  /** aapt2-only syntax in AAR values -> what aapt1 (Android 10) accepts */
  static String forAapt1(String xml) {
    xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
    // framework attrs newer than Debian's framework-res (API 29)
    xml = xml.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
    return xml;
  }

  static void copyClasses(List<String> aars, Path out) throws IOException {
    Map<String, String> owner = new HashMap<>();
    Map<String, StringBuilder> services = new TreeMap<>();
    int files = 0;
    for (String aar : aars) {
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry inner : Collections.list(zip.entries())) {
          String n = inner.getName();
          if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
          try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(inner))) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
              String name = e.getName();
              if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF")) continue;
              byte[] bytes = jar.readAllBytes();
              if (name.startsWith("META-INF/services/")) {
                services.computeIfAbsent(name, k -> new StringBuilder())
                    .append(new String(bytes, StandardCharsets.UTF_8)).append('\n');
                continue;
              }
              Path target = out.resolve(name);
              String prev = owner.putIfAbsent(name, aar);
              if (prev != null) {
                if (!Arrays.equals(Files.readAllBytes(target), bytes))
                  throw new IllegalStateException(name + " differs in " + prev + " and " + aar);
                continue;
              }
              Files.createDirectories(target.getParent());
              Files.write(target, bytes);
              files++;
            }
          }
        }
      }
    }
    for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
      Path target = out.resolve(s.getKey());
      Files.createDirectories(target.getParent());
      Files.writeString(target, s.getValue());
    }
    System.out.println("AndroidPrep: classes of " + aars.size() + " AARs (" + files + " files) -> " + out);
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static String text(ZipFile zip, ZipEntry e) throws IOException {
    try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static List<String> readList(String listFile) throws IOException {
    String s = Files.readString(Paths.get(listFile)).trim();
    return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
  }

  static List<String> concat(List<String> a, List<String> b) {
    return Stream.concat(a.stream(), b.stream()).collect(Collectors.toList());
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
