package bradalia.jdt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Repository;
import org.apache.maven.model.building.DefaultModelBuilder;
import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.FileModelSource;
import org.apache.maven.model.building.ModelBuildingException;
import org.apache.maven.model.building.ModelCache;
import org.apache.maven.model.building.ModelProblem;
import org.apache.maven.model.building.ModelSource;
import org.apache.maven.model.resolution.ModelResolver;
import org.apache.maven.model.resolution.UnresolvableModelException;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.AbstractRepositoryListener;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.collection.CollectResult;
import org.eclipse.aether.collection.DependencyCollectionContext;
import org.eclipse.aether.collection.DependencyCollectionException;
import org.eclipse.aether.collection.DependencySelector;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.resolution.ArtifactDescriptorException;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.transfer.ArtifactNotFoundException;
import org.eclipse.aether.transfer.RepositoryOfflineException;
import org.eclipse.aether.util.graph.selector.AndDependencySelector;
import org.eclipse.aether.util.repository.SimpleResolutionErrorPolicy;

/**
 * Bọc Maven Resolver: effective-model của Maven cho pom.xml (property/profile/parent đã khai triển),
 * resolve jar classpath qua Maven Resolver. Không xử lý plugin.
 */
final class Resolver {
    static final String CENTRAL_URL = "https://repo.maven.apache.org/maven2/";
    static final RemoteRepository CENTRAL =
            repo("central", CENTRAL_URL);

    final RepositorySystem system;
    final DefaultRepositorySystemSession session;
    final DefaultModelBuilder modelBuilder = new DefaultModelBuilderFactory().newInstance();
    final Properties systemProps = new Properties();
    final Notes notes; // ghi dấu artifact thiếu / pom lỗi
    final Map<String, File> reactorPoms = new HashMap<>(); // g:a → pom file (module trong workspace)
    final AtomicInteger downloads = new AtomicInteger();
    final AtomicInteger transientFailures = new AtomicInteger(); // lỗi KHÔNG phải 404 (mạng, offline...)

    Resolver(Path depsCache, boolean offline, Notes notes) {
        this.notes = notes;
        this.system = new RepositorySystemSupplier().get();
        DefaultRepositorySystemSession s = MavenRepositorySystemUtils.newSession();
        var local = new LocalRepository(depsCache.resolve("m2").toFile(), "simple");
        s.setLocalRepositoryManager(system.newLocalRepositoryManager(s, local));
        s.setOffline(offline);
        // Combined with UPDATE_POLICY_NEVER on each repo, artifacts already in the local cache are
        // never re-checked remotely.
        s.setUpdatePolicy(RepositoryPolicy.UPDATE_POLICY_NEVER);
        s.setChecksumPolicy(RepositoryPolicy.CHECKSUM_POLICY_WARN);
        // chỉ cache lỗi not-found trong session; lỗi truyền tải không bị cache
        s.setResolutionErrorPolicy(new SimpleResolutionErrorPolicy(true, false));
        // bỏ qua repo khai báo trong pom của dependency; chỉ dùng danh sách repo truyền vào
        s.setIgnoreArtifactDescriptorRepositories(true);
        s.setConfigProperty("aether.connector.userAgent", "bradalia-java-indexer");
        s.setConfigProperty("aether.connector.connectTimeout", 15_000);
        s.setConfigProperty("aether.connector.requestTimeout", 120_000);
        s.setConfigProperty("aether.connector.basic.threads", 8);
        s.setConfigProperty("aether.checksums.algorithms", "SHA-1");
        // system properties tối thiểu cho nội suy pom và kích hoạt profile; java.version lấy theo spec version
        String spec = System.getProperty("java.specification.version");
        // java.version is set to the spec version (e.g. "17"), not the full runtime version, so
        // version-range profile activation sees a short number.
        systemProps.setProperty("java.version", spec);
        systemProps.setProperty("java.specification.version", spec);
        for (String k : List.of("os.name", "os.arch", "os.version", "file.separator", "path.separator")) {
            String v = System.getProperty(k);
            if (v != null) systemProps.setProperty(k, v);
        }
        s.setSystemProperties(systemProps);
        s.setRepositoryListener(new AbstractRepositoryListener() {
            @Override public void artifactDownloaded(RepositoryEvent event) {
                // Failed transfers also raise this event; they are not counted.
                if (event.getException() == null) downloads.incrementAndGet(); // chỉ đếm lần tải thành công
            }
        });
        this.session = s;
    }

    static RemoteRepository repo(String id, String url) {
        var rel = new RepositoryPolicy(true, RepositoryPolicy.UPDATE_POLICY_NEVER, RepositoryPolicy.CHECKSUM_POLICY_WARN);
        var snap = new RepositoryPolicy(false, RepositoryPolicy.UPDATE_POLICY_NEVER, RepositoryPolicy.CHECKSUM_POLICY_WARN);
        return new RemoteRepository.Builder(id, "default", url).setReleasePolicy(rel).setSnapshotPolicy(snap).build();
    }

    /** Chuẩn hoá URL repo: luôn có "/" cuối. */
    static String normUrl(String u) { return u.endsWith("/") ? u : u + "/"; }

    /** Map repo URL https → RemoteRepository CÓ id (dedup theo URL chuẩn hoá). Id lấy từ pom khi có, không thì tự đặt. */
    static List<RemoteRepository> repos(List<String[]> idUrls) {
        var m = new LinkedHashMap<String, RemoteRepository>(); // url chuẩn → repo
        m.put(CENTRAL_URL, CENTRAL);
        for (String[] r : idUrls) {
            String url = r[1].trim();
            // chỉ nhận https
            if (!url.startsWith("https://")) continue;
            String n = normUrl(url);
            // The first entry wins per normalized URL, and central is always first. An auto id
            // uses the current map size, e.g. "repo1" after central alone.
            if (n.equals("https://repo1.maven.org/maven2/")) continue; // repo1 = central cũ, trùng central
            // A blank or missing pom id gets a generated one, so every RemoteRepository has a
            // non-empty id.
            m.putIfAbsent(n, repo(r[0] == null || r[0].isBlank() ? "repo" + m.size() : r[0], n));
        }
        return new ArrayList<>(m.values());
    }

    /**
     * Resolver lấy pom theo COORDINATE: module cùng workspace dùng pom gốc, còn lại tải từ remote repo.
     * Chỉ nhận thêm repo https.
     */
    final class PomResolver implements ModelResolver {
        final List<RemoteRepository> repos;
        PomResolver(List<RemoteRepository> repos) { this.repos = new ArrayList<>(repos); }

        @Override public ModelSource resolveModel(String g, String a, String v) throws UnresolvableModelException {
            File local = reactorPoms.get(g + ":" + a);
            if (local != null) return new FileModelSource(local); // module cùng workspace: pom GỐC, không resolve qua repo
            try {
                Artifact pom = new DefaultArtifact(g, a, "", "pom", v);
                return new FileModelSource(system.resolveArtifact(session, new ArtifactRequest(pom, repos, null)).getArtifact().getFile());
            } catch (ArtifactResolutionException e) {
                throw new UnresolvableModelException(e.getMessage(), g, a, v, e);
            }
        }

        /** Pom dùng DẢI phiên bản ("[9.8,10.0)") → phân giải về bản cao nhất TRƯỚC khi resolve pom. */
        private String range(String g, String a, String v) throws UnresolvableModelException {
            // Only bracket or parenthesis ranges are resolved; a plain version, or null, passes
            // through untouched.
            if (v == null || !(v.startsWith("[") || v.startsWith("("))) return v;
            // module CÙNG workspace thì giữ nguyên — đừng tra remote-range
            if (reactorPoms.containsKey(g + ":" + a)) return v;
            try {
                VersionRangeResult r = system.resolveVersionRange(session,
                        new VersionRangeRequest(new DefaultArtifact(g, a, "", "pom", v), repos, null));
                if (r.getHighestVersion() == null)
                    throw new UnresolvableModelException("không có bản nào khớp " + v, g, a, v);
                return r.getHighestVersion().toString();
            } catch (VersionRangeResolutionException e) {
                throw new UnresolvableModelException(e.getMessage(), g, a, v, e);
            }
        }

        @Override public ModelSource resolveModel(Parent p) throws UnresolvableModelException {
            String v = range(p.getGroupId(), p.getArtifactId(), p.getVersion());
            // The parent or dependency is updated in place with the concrete version, so the model
            // built afterwards sees the resolved version rather than the range.
            p.setVersion(v);
            return resolveModel(p.getGroupId(), p.getArtifactId(), v);
        }

        @Override public ModelSource resolveModel(org.apache.maven.model.Dependency d) throws UnresolvableModelException {
            String v = range(d.getGroupId(), d.getArtifactId(), d.getVersion());
            d.setVersion(v);
            return resolveModel(d.getGroupId(), d.getArtifactId(), v);
        }

        public void addRepository(Repository r) { addRepository(r, false); }
        @Override public void addRepository(Repository r, boolean replace) {
            // bỏ repo không https hoặc tắt release; dedup theo URL chuẩn hoá
            if (r.getUrl() == null || !r.getUrl().startsWith("https://")) return;
            if (r.getReleases() != null && !r.getReleases().isEnabled()) return;
            String url = normUrl(r.getUrl());
            // Adds repos declared by poms in the chain; the list is a private copy, so the
            // caller's list never changes.
            for (RemoteRepository x : repos) if (normUrl(x.getUrl()).equals(url)) return;
            repos.add(repo(r.getId(), url));
        }
        /**
         * The copy snapshots the current repos; later additions to either resolver stay separate.
         */
        @Override public ModelResolver newCopy() { return new PomResolver(repos); }
    }

    /** Effective-model của pom (parent, profile, property đã khai triển); không xử lý plugin. */
    Model effectiveModel(File pom, Properties userProps, List<String> activeProfiles, List<String> inactiveProfiles) throws ModelBuildingException {
        var req = new DefaultModelBuildingRequest();
        req.setPomFile(pom);
        req.setModelSource(new FileModelSource(pom));
        req.setValidationLevel(0); // mức tối thiểu: pom SAI một phần vẫn ra effective-model dùng được (dep/mgmt/property), không trượt cả module
        req.setProcessPlugins(false);
        req.setTwoPhaseBuilding(false);
        req.setLocationTracking(false);
        req.setSystemProperties(systemProps); // pom hay dùng ${java.version}, ${os.name} v.v.
        req.setUserProperties(userProps); // property dùng cho nội suy và kích hoạt profile
        req.setActiveProfileIds(activeProfiles);
        req.setInactiveProfileIds(inactiveProfiles);
        // Each build starts from central only; repos come from poms along the parent chain via
        // addRepository.
        req.setModelResolver(new PomResolver(List.of(CENTRAL)));
        req.setModelCache(modelCache);
        return modelBuilder.build(req).getEffectiveModel();
    }

    /** false nếu có lỗi resolve pom KHÔNG phải 404 (lỗi mạng/offline); còn lại coi như not-found. */
    static boolean modelNotFound(ModelBuildingException e) {
        for (ModelProblem p : e.getProblems()) {
            // Warnings never decide the outcome. Any error that is not an
            // UnresolvableModelException, such as a parse error, also leaves the result true.
            if (p.getSeverity() == ModelProblem.Severity.WARNING) continue;
            // Only unresolvable-model problems whose cause is not a 404 mark the failure as
            // transient.
            if (p.getException() != null && p.getException() instanceof UnresolvableModelException && !notFound(p.getException()))
                return false;
        }
        return true;
    }

    static String firstProblem(ModelBuildingException e) {
        for (ModelProblem p : e.getProblems()) if (p.getSeverity() != ModelProblem.Severity.WARNING) return p.getMessage();
        return e.getMessage();
    }

    /**
     * Keys are g, a, v, tag as a List, so equal coordinates share an entry. The map is a plain
     * HashMap and is not synchronized.
     */
    private final ModelCache modelCache = new ModelCache() { // cache pom (parent/BOM) → không fetch+parse lại parent chung
        private final Map<Object, Object> map = new HashMap<>();
        @Override public void put(String g, String a, String v, String tag, Object data) { map.put(List.of(g, a, v, tag), data); }
        @Override public Object get(String g, String a, String v, String tag) { return map.get(List.of(g, a, v, tag)); }
    };
    private final Map<String, List<Dependency>> bomCache = new HashMap<>();

    /** Dependency-management của BOM, lấy thẳng từ effective model của BOM (có cache theo g:a:v). */
    List<Dependency> bom(String g, String a, String v, List<RemoteRepository> repos) {
        String key = g + ":" + a + ":" + v;
        // Failed BOMs are cached too, as an empty list, so a missing BOM is noted and counted only
        // once per g:a:v.
        List<Dependency> hit = bomCache.get(key); if (hit != null) return hit;
        List<Dependency> out = new ArrayList<>();
        try {
            File pom = reactorPoms.get(g + ":" + a); // BOM ở CÙNG workspace: dùng pom gốc
            if (pom == null) {
                ArtifactResult r = system.resolveArtifact(session, new ArtifactRequest(new DefaultArtifact(g, a, "", "pom", v), repos, null));
                pom = r.getArtifact().getFile();
            }
            // BOM imports are built without user props or profiles, so profile-dependent managed
            // versions are not applied.
            Model m = effectiveModel(pom, new Properties(), List.of(), List.of()); // không user-props, không profile
            DependencyManagement dm = m.getDependencyManagement();
            if (dm != null) for (var d : dm.getDependencies()) {
                Dependency x = toAether(d); if (x != null) out.add(x);
            }
        } catch (ArtifactResolutionException e) {
            notes.add(Notes.Kind.MISSING_ARTIFACT, key + "@pom"); // BOM thiếu → version managed bị mất, ghi dấu
            // A not-found BOM is only noted. Any other failure is also counted, so network
            // problems are not mistaken for a missing artifact.
            if (!notFound(e)) transientFailures.incrementAndGet();
        } catch (ModelBuildingException e) {
            notes.add(Notes.Kind.POM_ERROR, "BOM " + key + ": " + firstProblem(e));
            if (!modelNotFound(e)) transientFailures.incrementAndGet(); // lỗi resolve không phải 404 phải lộ ra
        }
        bomCache.put(key, out);
        return out;
    }

    static Dependency toAether(org.apache.maven.model.Dependency d) {
        String v = d.getVersion();
        // Returns null when the version is blank or still holds ${...}, and also when groupId or
        // artifactId is missing. Callers skip null.
        if (v == null || v.isBlank() || v.contains("${")) return null; // version thiếu hoặc còn placeholder chưa gán → bỏ
        if (d.getGroupId() == null || d.getArtifactId() == null) return null;
        String type = d.getType() == null || d.getType().isEmpty() ? "jar" : d.getType(); // Maven type → extension thật
        // Example: type "test-jar" gives ext "jar" with classifier "tests"; an unknown type such
        // as "war" is used as the extension unchanged.
        String ext = switch (type) { case "pom" -> "pom"; case "test-jar", "ejb-client", "bundle", "jar", "maven-plugin", "ejb", "java-source", "javadoc" -> "jar"; default -> type; };
        String classifier = d.getClassifier() == null ? "" : d.getClassifier();
        if (type.equals("test-jar") && classifier.isEmpty()) classifier = "tests"; // Maven type test-jar ≡ classifier mặc định
        List<Exclusion> ex = new ArrayList<>();
        // Each Maven exclusion excludes every classifier and extension of that g:a.
        for (var e : d.getExclusions()) ex.add(new Exclusion(e.getGroupId(), e.getArtifactId(), "*", "*"));
        return new Dependency(new DefaultArtifact(d.getGroupId(), d.getArtifactId(), classifier, ext, v),
                d.getScope() == null || d.getScope().isEmpty() ? "compile" : d.getScope(), d.isOptional(), ex);
    }

    record Jar(File file, String groupId, String artifactId, String version) {}

    /** Loại khỏi đồ thị dependency mọi module trong workspace (theo g:a). */
    static final class ReactorSelector implements DependencySelector {
        final Set<String> reactor;

        ReactorSelector(Set<String> reactor) {
            this.reactor = reactor;
        }

        @Override public boolean selectDependency(Dependency d) {
            Artifact a = d.getArtifact();
            return !reactor.contains(a.getGroupId() + ":" + a.getArtifactId());
        }

        @Override public DependencySelector deriveChildSelector(DependencyCollectionContext c) {
            // Returns the same selector at every depth, so workspace modules are excluded
            // transitively, not just at the top level.
            return this;
        }

        /**
         * equals and hashCode are based on the reactor set, so selectors built from equal sets
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof ReactorSelector r && r.reactor.equals(reactor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(reactor);
        }
    }

    void excludeReactor(Set<String> reactorGA) {
        // Chains onto the existing selector rather than replacing it. Calling this repeatedly
        // nests selectors instead of swapping the reactor set.
        session.setDependencySelector(new AndDependencySelector(new DependencySelector[]{session.getDependencySelector(),
                new ReactorSelector(reactorGA)}));
    }

    /** Đọc Gradle .module của jar để tìm biến thể JVM (ưu tiên java-runtime, rồi java-api); null nếu không có. */
    String[] jvmVariant(Jar j, List<RemoteRepository> repos) {
        try {
            var r = system.resolveArtifact(session, new ArtifactRequest(
                    new DefaultArtifact(j.groupId(), j.artifactId(), "", "module", j.version()), repos, null));
            if (!r.isResolved() || r.getArtifact().getFile() == null) return null;
            var root = JsonParser.parseString(Files.readString(r.getArtifact().getFile().toPath())).getAsJsonObject();
            String[] best = null; int bestScore = -1;
            for (JsonElement v : root.getAsJsonArray("variants")) {
                JsonObject o = v.getAsJsonObject();
                JsonObject attrs = o.getAsJsonObject("attributes"); JsonObject at = o.getAsJsonObject("available-at");
                if (attrs == null || at == null) continue;
                String platform = attrs.has("org.jetbrains.kotlin.platform.type") ? attrs.get("org.jetbrains.kotlin.platform.type").getAsString() : "";
                String usage = attrs.has("org.gradle.usage") ? attrs.get("org.gradle.usage").getAsString() : "";
                if (!platform.equals("jvm")) continue;                          // chỉ biến thể JVM
                // Among JVM variants, java-runtime beats java-api, which beats anything else. Ties
                // keep the first variant found.
                int score = usage.equals("java-runtime") ? 2 : usage.equals("java-api") ? 1 : 0;
                if (score > bestScore) { bestScore = score; best = new String[]{at.get("group").getAsString(), at.get("module").getAsString(), at.get("version").getAsString()}; }
            }
            return best;
        } catch (Exception e) { return null; } // không có .module hoặc đọc lỗi → giữ jar
    }

    /** Jar gốc Kotlin Multiplatform: chỉ có metadata Kotlin (.knm / kotlin-project-structure-metadata.json), không có .class. */
    private final Map<File, Boolean> kmpRoots = new ConcurrentHashMap<>();
    boolean kmpRoot(File f) {
        return kmpRoots.computeIfAbsent(f, x -> {
            try (var z = new ZipFile(x)) {
                boolean classes = false, kmp = false;
                var en = z.entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    // Stops at the first .class entry, so large normal jars are not scanned fully.
                    if (n.endsWith(".class")) { classes = true; break; } // jar có class → không phải jar gốc KMP
                    if (n.equals("META-INF/kotlin-project-structure-metadata.json") || n.endsWith(".knm")) kmp = true;
                }
                return kmp && !classes;
            } catch (IOException e) { return false; }
        });
    }

    /** Resolve direct deps → đủ jar closure (transitive); jar gốc KMP được thay bằng biến thể JVM. */
    List<Jar> classpath(List<Dependency> direct, List<Dependency> managed, List<RemoteRepository> repos) {
        List<Jar> out = new ArrayList<>(classpath0(direct, managed, repos));
        Set<String> seen = new HashSet<>();
        for (Jar j : out) seen.add(j.groupId() + ":" + j.artifactId());
        // A variant's own closure can contain further KMP roots, so the loop repeats. It stops
        // early once a round yields no new variant; after 4 rounds any remaining roots are still
        // removed below.
        for (int round = 0; round < 4; round++) { // biến thể JVM có thể kéo thêm jar gốc KMP → lặp tối đa 4 vòng
            List<Dependency> jvm = new ArrayList<>();
            // Only jars that contain no .class entry and carry Kotlin metadata are treated as KMP
            // roots. A root already in seen does not get its variant requested again, so each JVM
            // variant is fetched at most once across rounds.
            for (Jar j : out) if (kmpRoot(j.file())) {
                String[] at = jvmVariant(j, repos);
                if (at != null && seen.add(at[0]+":"+at[1])) jvm.add(new Dependency(new DefaultArtifact(at[0], at[1], "", "jar", at[2]), "runtime"));
            }
            if (jvm.isEmpty()) break;
            for (Jar j : classpath0(jvm, managed, repos)) {
                // thêm jar mới, hoặc chính biến thể JVM vừa yêu cầu
                if (seen.add(j.groupId() + ":" + j.artifactId()) || jvm.stream().anyMatch(d -> d.getArtifact().getArtifactId().equals(j.artifactId()) && d.getArtifact().getGroupId().equals(j.groupId())))
                    out.add(j);
            }
        }
        // bỏ jar gốc KMP (không có .class)
        out.removeIf(j -> kmpRoot(j.file()));
        return out;
    }

    /** Collect + resolve dependency; chỉ giữ jar, ghi dấu artifact không resolve được. */
    private List<Jar> classpath0(List<Dependency> direct, List<Dependency> managed, List<RemoteRepository> repos) {
        if (direct.isEmpty()) return List.of();
        var req = new CollectRequest();
        req.setRepositories(repos);
        req.setDependencies(direct);
        req.setManagedDependencies(managed);
        CollectResult cr;
        try { cr = system.collectDependencies(session, req); }
        catch (DependencyCollectionException e) { cr = e.getResult(); }
        // Every collection exception is noted and, unless it is a 404, counted as transient before
        // resolution runs.
        for (Exception e : cr.getExceptions()) noteFailure(e);
        DependencyNode root = cr.getRoot();
        if (root == null) return List.of();
        var dr = new DependencyRequest(root, (node, parents) -> {
            var d = node.getDependency();
            if (d == null) return true;
            String sc = d.getScope();
            // The scope is assumed non-null here. The root node has no dependency and is always
            // accepted, so its children are reached.
            return !sc.equals("test") && !sc.equals("system") && !sc.equals("import"); // import=BOM đã apply
        });
        List<ArtifactResult> results;
        try { results = system.resolveDependencies(session, dr).getArtifactResults(); }
        catch (DependencyResolutionException e) { results = e.getResult() == null ? List.of() : e.getResult().getArtifactResults(); }
        List<Jar> out = new ArrayList<>();
        for (ArtifactResult r : results) {
            Artifact a = r.getArtifact();
            if (!r.isResolved() || a == null || a.getFile() == null) {     // không resolve được: ghi dấu theo artifact được yêu cầu
                Artifact q = r.getRequest().getArtifact();
                notes.add(Notes.Kind.MISSING_ARTIFACT, q.getGroupId() + ":" + q.getArtifactId() + ":" + q.getVersion());
                // Same rule as in notFound: an empty exception list means transient, and any
                // single non-404 exception makes the whole artifact transient.
                boolean nf = !r.getExceptions().isEmpty();
                for (Exception x : r.getExceptions()) nf &= notFound(x);
                if (!nf) transientFailures.incrementAndGet();
            } else if (a.getExtension().equals("jar")) out.add(new Jar(a.getFile(), a.getGroupId(), a.getArtifactId(), a.getBaseVersion()));
        }
        return out;
    }

    /** true nếu lỗi là 404 (không tìm thấy artifact); offline hay lỗi khác → false. */
    static boolean notFound(Throwable e) {
        // Walks the cause chain. The first ArtifactNotFoundException, offline exception or
        // ArtifactResolutionException with results decides the answer; anything else ends in
        // false.
        for (Throwable t = e; t != null; t = t.getCause()) {
            // Offline, the resolver reports "not found" with the offline exception as its cause.
            if (t instanceof ArtifactNotFoundException) return !(t.getCause() instanceof RepositoryOfflineException);
            if (t instanceof RepositoryOfflineException) return false; // offline: không phải 404
            if (t instanceof ArtifactResolutionException are && are.getResults() != null && !are.getResults().isEmpty()) {
                // nhiều artifact: chỉ not-found khi MỌI artifact lỗi đều not-found
                boolean all = true;
                for (ArtifactResult r : are.getResults()) {
                    if (r.isResolved()) continue;
                    // A failed result with no exceptions counts as not-found = false, so an
                    // unexplained failure is treated as transient rather than as a 404.
                    boolean nf = !r.getExceptions().isEmpty();
                    for (Exception x : r.getExceptions()) nf &= notFound(x);
                    all &= nf;
                }
                return all;
            }
            // Guards against a self-referencing cause, which would otherwise loop forever.
            if (t.getCause() == t) break;
        }
        return false;
    }

    /** Ghi dấu {@link Notes.Kind#MISSING_ARTIFACT} cho lỗi collect; lỗi không phải 404 đếm vào transientFailures. */
    private void noteFailure(Exception e) {
        if (!notFound(e)) transientFailures.incrementAndGet();

        if (e instanceof ArtifactDescriptorException ade && ade.getResult() != null && ade.getResult().getArtifact() != null) {
            var a = ade.getResult().getArtifact();
            notes.add(Notes.Kind.MISSING_ARTIFACT, a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion());
        } else if (e instanceof VersionRangeResolutionException vr
                && vr.getResult() != null && vr.getResult().getRequest() != null) {
            var a = vr.getResult().getRequest().getArtifact();
            notes.add(Notes.Kind.MISSING_ARTIFACT, a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion());
        } else {
            // String.valueOf turns a null message into "null"; the message is cut to 120
            // characters.
            String m = String.valueOf(e.getMessage());     // không rõ artifact: ghi thông điệp lỗi (tối đa 120 ký tự)
            notes.add(Notes.Kind.MISSING_ARTIFACT, m.length() > 120 ? m.substring(0,120) : m);
        }
    }
}
