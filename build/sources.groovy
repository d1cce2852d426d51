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
// kotlinc does not remove the classes of sources that left the tree: start from empty output folders
new File(project.build.outputDirectory).deleteDir()
new File(project.build.testOutputDirectory).deleteDir()
int n = 0, skipped = 0
def link = { File base, File into, String prefix ->
    int count = 0
    if (!base.isDirectory()) return 0
    base.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
        def rel = root.toPath().relativize(f.toPath()).toString()
        if (isOut(rel)) { skipped++; return }
        def target = new File(into, prefix + base.toPath().relativize(f.toPath()).toString())
        target.parentFile.mkdirs()
        Files.createSymbolicLink(target.toPath(), f.toPath().toAbsolutePath())
        count++
    }
    count
}
n = link(src, out, '') + link(new File(root, 'stubs'), out, 'stubs/')
// the tests, less the same lists (a test of a left-out part waits with it)
def testOut = new File(project.build.directory, 'test-sources')
testOut.deleteDir(); testOut.mkdirs()
int t = link(new File(root, 'src/test/kotlin'), testOut, '')
log.info("sources: ${n} files and ${t} test files to compile, ${skipped} left out (build/left-out/)")
