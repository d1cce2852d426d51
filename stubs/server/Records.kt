// Part of the shop server stand-in (see ShopServer.kt): inventory records and stock with /sync,
// contracts, trash and restore, media files, the shop's grip table, the import of a phone's local records (/admin/import),
// backups and the access log.
package stubs.server

import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter

internal object Records {
    private val db get() = ShopServer.db
    private const val MAX_MEDIA = 30L * 1024 * 1024

    private fun seq(o: Obj) { db.seq++; o["seq"] = db.seq }

    fun log(u: Map<String, Any?>, action: String, targetType: String? = null, memberName: String? = null, count: Int? = null) {
        db.accessLog += obj("id" to (db.accessLog.size + 1).toLong(), "actorName" to u["name"], "action" to action, "targetType" to targetType,
            "memberName" to memberName, "count" to count, "createdAt" to now())
    }

    fun contractsOf(memberId: String) = db.contracts.values.filter { it["memberId"] == memberId && it["deleted"] != true }

    // region inventory and stock

    private fun categories(): List<Obj> = runCatching {
        Class.forName("com.velnerio.feature.inventory.model.InventoryCategory").enumConstants.mapIndexed { i, c ->
            val e = c as Enum<*>
            obj("code" to e.name, "label" to c.javaClass.getMethod("getLabel").invoke(c), "description" to c.javaClass.getMethod("getDescription").invoke(c), "position" to i)
        }
    }.getOrDefault(emptyList())

    /** The stock row for a line of [category], made when missing; its quantity moves by [delta]. */
    private fun addStock(category: String, name: String, unit: String, delta: Double, date: String?, touched: MutableSet<Obj>) {
        if (delta == 0.0) return
        val row = db.stock.values.firstOrNull { it["deleted"] != true && it["category"] == category && it["name"] == name && it["unit"] == unit }
            ?: obj("id" to newId(), "category" to category, "name" to name, "unit" to unit, "quantity" to 0.0, "lastInDate" to null, "version" to 0L).also { db.stock[it.s("id")!!] = it }
        row["quantity"] = (row.d("quantity") ?: 0.0) + delta
        if (delta > 0 && date != null && (row.s("lastInDate") ?: "") < date) row["lastInDate"] = date
        touched += row
    }

    /** Adds ([sign] 1) or takes back (-1) a record's lines from stock. */
    private fun stockOf(r: Map<String, Any?>, sign: Int, touched: MutableSet<Obj>) =
        r.list("lines").filterIsInstance<Map<String, Any?>>().forEach { l ->
            addStock(r.s("category")!!, l.s("name").orEmpty(), l.s("unit") ?: "개", sign * (l.d("qty") ?: 0.0), r.s("date"), touched)
        }

    private fun written(records: List<Obj>, touched: Set<Obj>): Obj {
        touched.forEach { bump(it, null); seq(it) }
        return obj("records" to records, "record" to records.firstOrNull(), "stock" to touched.toList(), "seq" to db.seq)
    }

    private fun record(id: String): Obj = db.records[id]?.takeIf { it["deleted"] != true } ?: throw notFound()

    private fun newRecord(b: Map<String, Any?>, u: Map<String, Any?>): Obj {
        val r = obj("id" to b.s("id"), "date" to b["date"], "category" to (b.s("category") ?: "OTHER"), "totalAmount" to b.l("totalAmount"), "memo" to (b.s("memo") ?: ""),
            "itemsText" to b["itemsText"], "lines" to b.list("lines").map { l -> LinkedHashMap(l as Map<String, Any?>).apply { if (s("lineId").isNullOrEmpty()) put("lineId", newId()) } },
            "photoId" to b["photoId"], "regions" to b["regions"], "aiModel" to b["aiModel"], "aiRead" to (b["aiModel"] != null), "rawAiJson" to b["rawAiJson"],
            "edited" to (b.b("edited") ?: false), "needsReview" to b.list("needsReview"), "createdAt" to (b.l("createdAt") ?: now()), "updatedAt" to now(),
            "createdByName" to u["name"], "version" to 1L, "deleted" to false)
        seq(r)
        db.records[r.s("id")!!] = r
        return r
    }

    private fun sync(q: Req): Obj {
        Accounts.need(q, "inventory.read")
        var after = q.q("after")?.toLongOrNull() ?: 0L
        val limit = (q.q("limit")?.toIntOrNull() ?: 500).coerceIn(1, 1000)
        // A client ahead of this server's history (the server restarted) starts again from 0.
        val reset = (after == 0L && q.q("full") == null) || after > db.seq
        if (after > db.seq) after = 0
        val changes = (db.records.values.map { "r" to it } + db.stock.values.map { "s" to it })
            .filter { it.second.l("seq")!! > after && !(reset && it.second["deleted"] == true) }.sortedBy { it.second.l("seq") }
        val page = changes.take(limit)
        return obj("seq" to (if (changes.size > limit) page.last().second.l("seq") else db.seq), "more" to (changes.size > limit), "reset" to reset,
            "records" to page.filter { it.first == "r" }.map { it.second }, "stock" to page.filter { it.first == "s" }.map { it.second }, "categories" to categories())
    }

    // endregion

    // region contracts

    private fun newContract(b: Map<String, Any?>, u: Map<String, Any?>): Obj {
        val c = LinkedHashMap<String, Any?>()
        for (k in listOf("id", "name", "phone", "joinRoutes", "joinRouteOther", "paymentMethods", "paymentAmounts", "notes", "amount", "contractDate", "photoId", "aiModel", "edited", "needsCheck", "rawAiJson")) c[k] = b[k]
        for ((k, v) in listOf("joinRoutes" to emptyList<Any>(), "paymentMethods" to emptyList<Any>(), "paymentAmounts" to obj(), "notes" to "", "edited" to false, "needsCheck" to emptyList<Any>()))
            if (c[k] == null) c[k] = v
        c["name"] = c.s("name") ?: ""
        c["phone"] = c.s("phone")?.filter(Char::isDigit) ?: ""
        c["aiRead"] = b["aiModel"] != null
        c["memberId"] = b.s("memberId") ?: Roles.memberFor(c.s("name")!!, c.s("phone")!!.ifEmpty { null })?.get("id")
        c["createdAt"] = b.l("createdAt") ?: now(); c["updatedAt"] = now(); c["createdByName"] = u["name"]; c["version"] = 1L; c["deleted"] = false
        db.contracts[c.s("id")!!] = c
        return c
    }

    private fun contract(id: String) = db.contracts[id]?.takeIf { it["deleted"] != true } ?: throw notFound()

    // endregion

    // region import

    private fun summary(members: Collection<Map<String, Any?>>, contracts: Collection<Map<String, Any?>>, records: Collection<Map<String, Any?>>, stock: Collection<Map<String, Any?>>): Obj {
        fun counts(rows: List<Pair<String, Long>>) = rows.groupBy { it.first }.mapValues { (_, l) -> obj("count" to l.size.toLong(), "amount" to l.sumOf { it.second }) }
        return obj(
            "members" to members.size.toLong(), "contracts" to contracts.size.toLong(), "contractAmount" to contracts.sumOf { it.l("amount") ?: 0L },
            "byPaymentMethod" to counts(contracts.flatMap { c -> c.list("paymentMethods").map { m -> m.toString() to ((c["paymentAmounts"] as? Map<*, *>)?.get(m) as? Number)?.toLong().let { it ?: 0L } } }),
            "inventoryRecords" to records.size.toLong(), "inventoryAmount" to records.sumOf { it.l("totalAmount") ?: 0L },
            "byCategory" to counts(records.map { it.s("category").orEmpty() to (it.l("totalAmount") ?: 0L) }),
            "photos" to (records.mapNotNull { it["photoId"] } + contracts.mapNotNull { it["photoId"] }).distinct().size.toLong(),
            "stockRows" to stock.size.toLong(), "stock" to stock.map { obj("category" to it["category"], "name" to it["name"], "unit" to it["unit"], "quantity" to it.d("quantity")) },
        )
    }

    private fun hasData() = obj("inventoryRecords" to db.records.values.count { it["deleted"] != true }.toLong(), "stockRows" to db.stock.values.count { it["deleted"] != true }.toLong(),
        "contracts" to db.contracts.values.count { it["deleted"] != true }.toLong(), "members" to db.members.size.toLong())

    @Suppress("UNCHECKED_CAST")
    private fun staged(i: Obj, kind: String) = i.getOrPut(kind) { LinkedHashMap<String, Any?>() } as MutableMap<String, Map<String, Any?>>

    private fun importState(i: Obj): Obj {
        val info = obj("id" to i["id"], "status" to i["status"], "startedAt" to i["startedAt"], "finalizedAt" to i["finalizedAt"], "confirmedAt" to i["confirmedAt"])
        val server = i.o("server")
        val phone = i.o("phone")
        val diffs = if (server == null || phone == null) emptyList() else listOf("members", "contracts", "contractAmount", "inventoryRecords", "inventoryAmount", "stockRows")
            .filter { (phone.l(it) ?: 0L) != (server.l(it) ?: 0L) }.map { obj("what" to "count", "field" to it, "phone" to phone[it], "server" to server[it]) }
        return obj("import" to info, "phone" to phone, "server" to server, "diffs" to diffs, "rebuildDiffs" to emptyList<Any>(),
            "serverOnly" to obj("count" to 0, "rows" to emptyList<Any>()))
    }

    private fun import(q: Req): Obj {
        Accounts.need(q, "settings.manage")
        return db.imports[q.p("id")] ?: throw notFound()
    }

    private fun uploading(q: Req): Obj = import(q).also { if (it["status"] != "uploading") throw conflict("bad_status") }

    // endregion

    fun register() {
        fun r(spec: String, public: Boolean = false, handler: (Req) -> Any?) = ShopServer.route(spec, public, handler)
        r("GET /sync") { q -> sync(q) }
        r("POST /inventory/records") { q ->
            Accounts.need(q, "inventory.write")
            val touched = LinkedHashSet<Obj>()
            val made = q.body.list("records").filterIsInstance<Map<String, Any?>>().map { b ->
                // The same id again is the same record (a resend), not a second one.
                db.records[b.s("id")] ?: newRecord(b, q.user).also { stockOf(it, 1, touched) }
            }
            written(made, touched)
        }
        r("PATCH /inventory/records/{id}") { q ->
            Accounts.need(q, "inventory.write")
            val rec = record(q.p("id"))
            bump(rec, q.body.l("version"))
            val touched = LinkedHashSet<Obj>()
            stockOf(rec, -1, touched)
            for (k in listOf("date", "category", "totalAmount", "memo", "itemsText", "lines", "edited", "needsReview")) if (q.body.containsKey(k)) rec[k] = q.body[k]
            stockOf(rec, 1, touched)
            seq(rec)
            written(listOf(rec), touched)
        }
        r("DELETE /inventory/records/{id}") { q ->
            Accounts.need(q, "inventory.delete")
            val rec = record(q.p("id"))
            bump(rec, q.q("version")?.toLongOrNull())
            val touched = LinkedHashSet<Obj>()
            stockOf(rec, -1, touched)
            rec["deleted"] = true; rec["deletedAt"] = now()
            seq(rec)
            written(listOf(rec), touched)
        }
        r("POST /inventory/records/{id}/undo") { q ->
            // Takes back a record just saved, if nobody changed it since.
            Accounts.need(q, "inventory.write")
            val rec = record(q.p("id"))
            if (q.body.l("version") != rec.l("version")) throw conflict()
            val touched = LinkedHashSet<Obj>()
            stockOf(rec, -1, touched)
            rec["deleted"] = true; rec["purged"] = true; rec["version"] = rec.l("version")!! + 1
            seq(rec)
            written(listOf(rec), touched)
        }
        r("GET /inventory/trash") { q ->
            Accounts.need(q, "inventory.delete")
            obj("items" to db.records.values.filter { it["deleted"] == true && it["purged"] != true }.map { obj("id" to it["id"], "date" to it["date"], "category" to it["category"], "totalAmount" to it["totalAmount"], "itemsText" to it["itemsText"]) })
        }
        r("POST /inventory/records/{id}/restore") { q ->
            Accounts.need(q, "inventory.delete")
            val rec = db.records[q.p("id")]?.takeIf { it["deleted"] == true && it["purged"] != true } ?: throw notFound()
            rec["deleted"] = false
            bump(rec, null); seq(rec)
            val touched = LinkedHashSet<Obj>()
            stockOf(rec, 1, touched)
            written(listOf(rec), touched)
        }
        r("POST /stock") { q ->
            Accounts.need(q, "inventory.write")
            val b = q.body
            db.stock[b.s("id")]?.let { return@r obj("item" to it, "merged" to false) }
            val same = db.stock.values.firstOrNull { it["deleted"] != true && it["category"] == b["category"] && it["name"] == b["name"] && it["unit"] == b["unit"] }
            if (same != null) {
                same["quantity"] = (same.d("quantity") ?: 0.0) + (b.d("quantity") ?: 0.0)
                bump(same, null); seq(same)
                return@r obj("item" to same, "merged" to true)
            }
            val row = obj("id" to b.s("id"), "category" to b["category"], "name" to b["name"], "unit" to b["unit"], "quantity" to (b.d("quantity") ?: 0.0), "lastInDate" to null, "updatedAt" to now(), "version" to 1L, "deleted" to false)
            seq(row)
            db.stock[row.s("id")!!] = row
            obj("item" to row, "merged" to false)
        }
        r("PATCH /stock/{id}") { q ->
            Accounts.need(q, "inventory.write")
            val row = db.stock[q.p("id")]?.takeIf { it["deleted"] != true } ?: throw notFound()
            val b = q.body
            db.stock.values.firstOrNull { it !== row && it["deleted"] != true && it["category"] == b["category"] && it["name"] == b["name"] && it["unit"] == b["unit"] }
                ?.let { throw conflict("stock_row_exists", obj("other" to it)) }
            bump(row, b.l("version"))
            for (k in listOf("name", "category", "unit", "quantity")) if (b.containsKey(k)) row[k] = b[k]
            seq(row)
            obj("item" to row, "merged" to false)
        }
        r("DELETE /stock/{id}") { q ->
            Accounts.need(q, "inventory.write")
            val row = db.stock[q.p("id")]?.takeIf { it["deleted"] != true } ?: throw notFound()
            bump(row, q.q("version")?.toLongOrNull())
            row["deleted"] = true
            seq(row)
            obj("item" to row, "merged" to false)
        }

        r("GET /contracts") { q ->
            val memberId = q.q("memberId")
            if (memberId == null) Accounts.need(q, "contract.read") else if (!Accounts.has(q.user, "contract.read") && !Roles.ownsMember(q.user, memberId)) throw forbidden()
            val all = db.contracts.values.filter { it["deleted"] != true && (memberId == null || it["memberId"] == memberId) }.sortedByDescending { it.l("createdAt") }
            val from = q.q("cursor")?.toIntOrNull() ?: 0
            val limit = q.q("limit")?.toIntOrNull() ?: 100
            log(q.user, "contract.list", "contract", memberId?.let { db.members[it]?.s("name") }, all.size)
            obj("items" to all.drop(from).take(limit), "next" to if (from + limit < all.size) (from + limit).toString() else null)
        }
        r("GET /contracts/trash") { q ->
            Accounts.need(q, "contract.delete")
            obj("items" to db.contracts.values.filter { it["deleted"] == true }.map { obj("id" to it["id"], "name" to it["name"], "contractDate" to it["contractDate"], "amount" to it["amount"]) })
        }
        r("GET /contracts/{id}") { q -> Accounts.need(q, "contract.read"); contract(q.p("id")).also { log(q.user, "contract.read", "contract", it.s("name")) }.let { obj("contract" to it) } }
        r("POST /contracts") { q ->
            Accounts.need(q, "contract.write")
            obj("contract" to (db.contracts[q.body.s("id")] ?: newContract(q.body, q.user)))
        }
        r("PATCH /contracts/{id}") { q ->
            Accounts.need(q, "contract.write")
            val c = contract(q.p("id"))
            bump(c, q.body.l("version"))
            for ((k, v) in q.body) if (k !in setOf("id", "version", "createdAt", "createdByName", "memberId")) c[k] = v
            if (q.body.containsKey("aiModel")) c["aiRead"] = q.body["aiModel"] != null
            obj("contract" to c)
        }
        r("DELETE /contracts/{id}") { q ->
            Accounts.need(q, "contract.delete")
            val c = contract(q.p("id"))
            bump(c, q.q("version")?.toLongOrNull())
            c["deleted"] = true
            obj("contract" to c)
        }
        r("POST /contracts/{id}/restore") { q ->
            Accounts.need(q, "contract.delete")
            val c = db.contracts[q.p("id")]?.takeIf { it["deleted"] == true } ?: throw notFound()
            c["deleted"] = false
            bump(c, null)
            obj("contract" to c)
        }

        r("POST /media") { q ->
            val b = q.body
            if ((b.l("size") ?: 0L) > MAX_MEDIA) throw bad("파일이 너무 커요.", "too_large")
            if (b.s("kind") !in listOf("image", "video")) throw bad("올릴 수 없는 파일이에요.", "bad_media")
            val m = db.media.getOrPut(b.s("id") ?: throw bad("id가 없어요.")) {
                obj("id" to b.s("id"), "kind" to b["kind"], "purpose" to b["purpose"], "contentType" to b["contentType"], "size" to b.l("size"), "sha256" to b["sha256"],
                    "width" to b["width"], "height" to b["height"], "durationMs" to b["durationMs"], "hasOriginal" to false, "hasClean" to false, "hasThumb" to false,
                    "createdAt" to now(), "ownerId" to q.user["id"], "importId" to q.headers["x-import-id"])
            }
            obj("media" to info(m))
        }
        r("PUT /media/{id}/content") { q ->
            val m = db.media[q.p("id")] ?: throw notFound()
            val variant = q.q("variant") ?: "original"
            if (variant !in listOf("original", "clean", "thumb")) throw bad("알 수 없는 종류예요.", "bad_status")
            if (variant != "original" && m["kind"] == "video" && variant == "clean") throw conflict("bad_status")
            if (q.bytes.size > MAX_MEDIA) throw bad("파일이 너무 커요.", "too_large")
            val sha = MessageDigest.getInstance("SHA-256").digest(q.bytes).joinToString("") { "%02x".format(it) }
            q.headers["x-content-sha256"]?.let { if (!it.equals(sha, true)) throw bad("파일이 올라오다 깨졌어요.", "bad_media") }
            db.mediaBytes["${m["id"]}/$variant"] = q.bytes
            m["has" + variant.replaceFirstChar { it.uppercase() }] = true
            m["type_$variant"] = q.headers["content-type"]
            obj("media" to info(m))
        }
        r("GET /media/{id}") { q ->
            val m = db.media[q.p("id")] ?: throw notFound()
            val variant = q.q("variant") ?: "original"
            val bytes = db.mediaBytes["${m["id"]}/$variant"] ?: throw notFound()
            log(q.user, "media.read", m.s("purpose"))
            Raw(bytes, m.s("type_$variant") ?: if (variant == "thumb") "image/jpeg" else m.s("contentType") ?: "application/octet-stream")
        }

        r("POST /admin/import") { q ->
            Accounts.need(q, "settings.manage")
            val i = obj("id" to newId(), "status" to "uploading", "startedAt" to now(), "finalizedAt" to null, "confirmedAt" to null,
                "installId" to q.body["installId"], "phone" to q.body["phone"])
            db.imports[i.s("id")!!] = i
            obj("import" to importState(i)["import"], "serverHasData" to hasData())
        }
        r("GET /admin/import/{id}") { q -> log(q.user, "import.read"); importState(import(q)) }
        for ((path, kind) in listOf("members" to "members", "contracts" to "contracts", "inventory" to "records")) {
            r("POST /admin/import/{id}/$path") { q ->
                val i = uploading(q)
                q.body.list("items").filterIsInstance<Map<String, Any?>>().forEach { staged(i, kind)[it.s("id")!!] = it }
                obj("received" to q.body.list("items").size)
            }
        }
        r("PUT /admin/import/{id}/stock") { q ->
            val i = uploading(q)
            staged(i, "stock").clear()
            q.body.list("rows").filterIsInstance<Map<String, Any?>>().forEach { staged(i, "stock")[it.s("id")!!] = it }
            i["links"] = q.body.list("links")
            obj("received" to q.body.list("rows").size)
        }
        r("POST /admin/import/{id}/finalize") { q ->
            val i = uploading(q)
            i["status"] = "finalized"; i["finalizedAt"] = now()
            i["server"] = summary(staged(i, "members").values, staged(i, "contracts").values, staged(i, "records").values, staged(i, "stock").values)
            importState(i)
        }
        r("POST /admin/import/{id}/confirm") { q ->
            val i = import(q)
            if (i["status"] != "finalized") throw conflict("bad_status")
            staged(i, "members").values.forEach { Roles.importMember(it) }
            staged(i, "contracts").values.forEach { if (db.contracts[it.s("id")] == null) newContract(it, q.user) }
            staged(i, "records").values.forEach { if (db.records[it.s("id")] == null) newRecord(it, q.user) }
            staged(i, "stock").values.forEach { s ->
                val row = obj("id" to s["id"], "category" to s["category"], "name" to s["name"], "unit" to s["unit"], "quantity" to s.d("quantity"), "lastInDate" to s["lastInDate"],
                    "updatedAt" to now(), "version" to 1L, "deleted" to false)
                seq(row)
                db.stock[row.s("id")!!] = row
            }
            i["status"] = "confirmed"; i["confirmedAt"] = now()
            obj("import" to importState(i)["import"], "serverHasData" to hasData())
        }
        r("POST /admin/import/{id}/reset") { q ->
            val i = import(q)
            if (i["status"] == "confirmed") throw conflict("bad_status")
            listOf("members", "contracts", "records", "stock").forEach { i.remove(it) }
            i["status"] = "reset"
            obj("import" to importState(i)["import"])
        }

        r("GET /grip/settings") { db.grip }
        r("PUT /grip/settings") { q ->
            Accounts.need(q, "settings.manage")
            bump(db.grip, q.body.l("version"))
            db.grip["catalog"] = q.body["catalog"] ?: throw bad("표가 없어요.")
            db.grip["seeded"] = false
            db.grip
        }
        r("GET /admin/backups") { q -> Accounts.need(q, "settings.manage"); obj("items" to db.backups.map { obj("key" to it["key"], "size" to it["size"], "uploadedAt" to it["uploadedAt"]) }.reversed()) }
        r("POST /admin/backups") { q ->
            Accounts.need(q, "settings.manage")
            val data = json(obj("users" to db.users.values.map { Accounts.view(it) }, "members" to db.members.values, "contracts" to db.contracts.values,
                "records" to db.records.values, "stock" to db.stock.values, "bookings" to db.bookings.values, "notes" to db.notes.values)).toString().toByteArray()
            val at = now()
            val key = "backups/" + DateTimeFormatter.ofPattern("yyyy/MM/dd/HHmmss").format(Instant.ofEpochMilli(at).atZone(Accounts.seoul)) + ".json"
            db.backups += obj("key" to key, "size" to data.size.toLong(), "uploadedAt" to at, "bytes" to data)
            obj("key" to key, "size" to data.size.toLong(), "uploadedAt" to at)
        }
        r("GET /admin/access-log") { q ->
            Accounts.need(q, "logs.read")
            val before = q.q("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = q.q("limit")?.toIntOrNull() ?: 50
            val rows = db.accessLog.filter { it.l("id")!! < before }.reversed()
            val page = rows.take(limit)
            obj("items" to page, "next" to if (rows.size > limit) page.last().l("id").toString() else null)
        }
    }

    private fun info(m: Obj) = m.filterKeys { !it.startsWith("type_") && it !in setOf("ownerId", "importId", "sha256") }
}
