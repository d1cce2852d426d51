// The source tree that kotlinc compiles: src/main/java and stubs/ less the files named in
// build/left-out/*.txt (one list a part; each line "path | reason"; a path ending in / names a whole
// folder), laid out as symbolic links under target/sources. -Dbuild.include=p1,p2 brings left-out paths (prefixes) back for one run,
// so that a part can be tried before it leaves the list.
import java.nio.file.Files

def prop = { String key -> session.userProperties[key] ?: project.properties[key] }
def root = project.basedir
def src = new File(root, 'src/main/java')
def out = new File(project.build.directory, 'sources')
def leftOut = (new File(root, 'build/left-out').listFiles() ?: []).findAll { it.name.endsWith('.txt') }
        .collectMany { it.readLines() }
        .collect { it.replaceAll(/\s*\|.*$/, '').trim() }
        .findAll { it && !it.startsWith('#') }
def include = (prop('build.include') ?: '').split(',').collect { it.trim() }.findAll { it }
def isOut = { String rel -> leftOut.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) } && !include.any { rel.startsWith(it) } }
out.deleteDir(); out.mkdirs()
int n = 0, skipped = 0
def stubs = new File(root, 'stubs')
[src, stubs].findAll { it.isDirectory() }.each { base -> base.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (!(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
    def rel = root.toPath().relativize(f.toPath()).toString()
    if (isOut(rel)) { skipped++; return }
    def link = new File(out, (base == stubs ? 'stubs/' : '') + base.toPath().relativize(f.toPath()).toString())
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath().toAbsolutePath())
    n++
} }
log.info("sources: ${n} files to compile, ${skipped} left out (build/left-out/)")
