/*
 * Stand-in for the native ericapi library: a plain replacement, built by the project's Maven build
 * into target/libericapi.so, with one JNI function for each native method of
 * de.norrivia.eric.jni.EricJNI. Each argument means what ERiCJNIAdapter passes in its place.
 *
 * What it does not do: it sends nothing over a network and takes the server's part itself (the
 * proxy settings are not used); it signs and encrypts nothing: a key file is plain text holding
 * the PIN, and a transport key or an encoded answer is only Base64. Settings and certificate
 * handles are kept in memory, for one process, and nothing here is thread-safe.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <libxml/xmlschemas.h>

#define ERIC_OK 0
#define ERIC_GLOBAL_UNKNOWN 610001001
#define ERIC_UNGUELTIGER_PARAMETER 610001222
#define ERIC_TRANSFER_ERR_XML_THEADER 610101210
#define ERIC_TRANSFER_ERR_XML_NHEADER 610101292
/* eigene Codes des Ersatzes */
#define STUB_SCHLUESSELDATEI 610999001
#define STUB_PIN_FALSCH 610999002
#define STUB_XML_UNGUELTIG 610999003

#define JNI(name) JNIEXPORT jint JNICALL Java_de_norrivia_eric_jni_EricJNI_##name

static const struct { int code; const char *text; } fehlertexte[] = {
	{ ERIC_UNGUELTIGER_PARAMETER, "Ein übergebener Parameter fehlt oder ist ungültig." },
	{ ERIC_TRANSFER_ERR_XML_THEADER, "Das XML enthält keinen TransferHeader." },
	{ ERIC_TRANSFER_ERR_XML_NHEADER, "Das XML enthält keinen NutzdatenHeader." },
	{ STUB_SCHLUESSELDATEI, "Die Schlüsseldatei kann nicht gelesen oder geschrieben werden." },
	{ STUB_PIN_FALSCH, "Die PIN ist falsch." },
	{ STUB_XML_UNGUELTIG, "Das XML entspricht nicht dem Schema." },
};

typedef struct { char *pin; char *daten; } Zertifikat;
static Zertifikat *zertifikate;
static jlong anzahlZertifikate;

static char **einstellungNamen, **einstellungWerte;
static int anzahlEinstellungen;

static char *text(JNIEnv *env, jstring s)
{
	const char *c;
	char *kopie;

	if (s == NULL)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	kopie = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return kopie;
}

static int leer(const char *s)
{
	return s == NULL || *s == '\0';
}

static void anhaengen(JNIEnv *env, jobject puffer, const char *s)
{
	jmethodID append = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, puffer), "append",
	                                       "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	jstring js = (*env)->NewStringUTF(env, s);

	(*env)->CallObjectMethod(env, puffer, append, js);
	(*env)->DeleteLocalRef(env, js);
}

/* der Inhalt zwischen dem ersten <Nutzdatenblock> und dem ersten </Nutzdatenblock>, oder NULL */
static const char *nutzdatenblock(const char *xml, size_t *laenge)
{
	const char *beginn = xml ? strstr(xml, "<Nutzdatenblock>") : NULL;
	const char *ende = xml ? strstr(xml, "</Nutzdatenblock>") : NULL;

	if (beginn == NULL || ende == NULL || ende < beginn + strlen("<Nutzdatenblock>"))
		return NULL;
	beginn += strlen("<Nutzdatenblock>");
	*laenge = ende - beginn;
	return beginn;
}

/* Base64 mit libcrypto; liefert NULL, wenn ein zu dekodierender Text kein Base64 ist */
static char *base64(const char *ein, size_t laenge, int kodieren)
{
	unsigned char *aus = malloc(laenge / 3 * 4 + 8);
	int n;

	if (kodieren)
		n = EVP_EncodeBlock(aus, (const unsigned char *)ein, laenge);
	else
		for (n = EVP_DecodeBlock(aus, (const unsigned char *)ein, laenge); n > 0 && laenge > 0 && ein[laenge - 1] == '='; laenge--)
			n--;
	if (n < 0) {
		free(aus);
		return NULL;
	}
	aus[n] = '\0';
	return (char *)aus;
}

JNI(EricErrorMessage)(JNIEnv *env, jobject self, jint code, jobject puffer)
{
	size_t i;

	for (i = 0; i < sizeof fehlertexte / sizeof fehlertexte[0]; i++)
		if (fehlertexte[i].code == code) {
			anhaengen(env, puffer, fehlertexte[i].text);
			return ERIC_OK;
		}
	return ERIC_GLOBAL_UNKNOWN;
}

/* Einstellungen, im Speicher gehalten */
static int einstellung(const char *name)
{
	int i;

	for (i = 0; i < anzahlEinstellungen; i++)
		if (strcmp(einstellungNamen[i], name) == 0)
			return i;
	return -1;
}

static void vergiss(int i)
{
	free(einstellungNamen[i]);
	free(einstellungWerte[i]);
	anzahlEinstellungen--;
	einstellungNamen[i] = einstellungNamen[anzahlEinstellungen];
	einstellungWerte[i] = einstellungWerte[anzahlEinstellungen];
}

JNI(EricEinstellungAlleZuruecksetzen)(JNIEnv *env, jobject self)
{
	while (anzahlEinstellungen > 0)
		vergiss(0);
	return ERIC_OK;
}

JNI(EricInitialisiereEinstellungen)(JNIEnv *env, jobject self)
{
	return Java_de_norrivia_eric_jni_EricJNI_EricEinstellungAlleZuruecksetzen(env, self);
}

JNI(EricEinstellungSetzen)(JNIEnv *env, jobject self, jstring jname, jstring jwert)
{
	char *name = text(env, jname), *wert = text(env, jwert);
	int i;

	if (leer(name)) {
		free(name);
		free(wert);
		return ERIC_UNGUELTIGER_PARAMETER;
	}
	if ((i = einstellung(name)) >= 0)
		vergiss(i);
	einstellungNamen = realloc(einstellungNamen, (anzahlEinstellungen + 1) * sizeof(char *));
	einstellungWerte = realloc(einstellungWerte, (anzahlEinstellungen + 1) * sizeof(char *));
	einstellungNamen[anzahlEinstellungen] = name;
	einstellungWerte[anzahlEinstellungen++] = wert ? wert : strdup("");
	return ERIC_OK;
}

JNI(EricEinstellungLesen)(JNIEnv *env, jobject self, jstring jname, jobject wert)
{
	char *name = text(env, jname);
	int i, rc = ERIC_OK;

	if (leer(name))
		rc = ERIC_UNGUELTIGER_PARAMETER;
	else if ((i = einstellung(name)) >= 0)
		anhaengen(env, wert, einstellungWerte[i]);
	free(name);
	return rc;
}

JNI(EricEinstellungZuruecksetzen)(JNIEnv *env, jobject self, jstring jname)
{
	char *name = text(env, jname);
	int i, rc = ERIC_OK;

	if (leer(name))
		rc = ERIC_UNGUELTIGER_PARAMETER;
	else if ((i = einstellung(name)) >= 0)
		vergiss(i);
	free(name);
	return rc;
}

/* Schluesseldatei: in der ersten Zeile die PIN, danach die Daten des Inhabers */
JNI(EricCreateKey)(JNIEnv *env, jobject self, jstring pin, jstring pfad, jstring name, jstring land,
                   jstring plzOrt, jstring strasseNr, jstring email, jstring herstellerId,
                   jstring herstellerVersion, jstring beschreibung)
{
	static const char *felder[] = { NULL, NULL, "Name", "Land", "PLZ Ort", "Strasse Nr", "E-Mail",
	                                "Hersteller-ID", "Herstellerversion", "Beschreibung" };
	jstring argumente[] = { pin, pfad, name, land, plzOrt, strasseNr, email, herstellerId,
	                        herstellerVersion, beschreibung };
	char *werte[10];
	FILE *datei;
	int i, rc = ERIC_OK;

	for (i = 0; i < 10; i++)
		werte[i] = text(env, argumente[i]);
	if (leer(werte[1]) || leer(werte[2]))
		rc = ERIC_UNGUELTIGER_PARAMETER;
	else if ((datei = fopen(werte[1], "w")) == NULL)
		rc = STUB_SCHLUESSELDATEI;
	else {
		fprintf(datei, "%s\n", werte[0] ? werte[0] : "");
		for (i = 2; i < 10; i++)
			fprintf(datei, "%s: %s\n", felder[i], werte[i] ? werte[i] : "");
		if (fclose(datei) != 0)
			rc = STUB_SCHLUESSELDATEI;
	}
	for (i = 0; i < 10; i++)
		free(werte[i]);
	return rc;
}

static char *lies(const char *pfad)
{
	FILE *datei = fopen(pfad, "rb");
	char *inhalt = NULL;
	long laenge;

	if (datei == NULL)
		return NULL;
	if (fseek(datei, 0, SEEK_END) == 0 && (laenge = ftell(datei)) >= 0 && fseek(datei, 0, SEEK_SET) == 0) {
		inhalt = malloc(laenge + 1);
		inhalt[fread(inhalt, 1, laenge, datei)] = '\0';
	}
	fclose(datei);
	return inhalt;
}

JNI(EricGetHandleToCertificate)(JNIEnv *env, jobject self, jobject handle, jobject pinErforderlich, jstring jpfad)
{
	char *pfad = text(env, jpfad), *inhalt = NULL, *zeilenende = NULL;
	Zertifikat *z;
	int rc = ERIC_OK;

	if (leer(pfad))
		rc = ERIC_UNGUELTIGER_PARAMETER;
	else if ((inhalt = lies(pfad)) == NULL || (zeilenende = strchr(inhalt, '\n')) == NULL)
		rc = STUB_SCHLUESSELDATEI;
	else {
		*zeilenende = '\0';
		zertifikate = realloc(zertifikate, (anzahlZertifikate + 1) * sizeof *zertifikate);
		z = &zertifikate[anzahlZertifikate++];
		z->pin = inhalt;
		z->daten = zeilenende + 1;
		(*env)->SetLongField(env, handle, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, handle), "value", "J"),
		                     anzahlZertifikate);
		(*env)->SetIntField(env, pinErforderlich,
		                    (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pinErforderlich), "value", "I"),
		                    *z->pin != '\0');
	}
	if (rc != ERIC_OK)
		free(inhalt);
	free(pfad);
	return rc;
}

static Zertifikat *zertifikat(jlong handle)
{
	if (handle < 1 || handle > anzahlZertifikate || zertifikate[handle - 1].daten == NULL)
		return NULL;
	return &zertifikate[handle - 1];
}

JNI(EricCloseHandleToCertificate)(JNIEnv *env, jobject self, jlong handle)
{
	Zertifikat *z = zertifikat(handle);

	if (z == NULL)
		return ERIC_UNGUELTIGER_PARAMETER;
	free(z->pin);
	z->pin = z->daten = NULL;
	return ERIC_OK;
}

/* prueft das Handle und dann die PIN gegen die der Schluesseldatei */
static int pruefe(JNIEnv *env, jlong handle, jstring jpin, Zertifikat **z)
{
	char *pin;
	int rc = ERIC_OK;

	if ((*z = zertifikat(handle)) == NULL)
		return ERIC_UNGUELTIGER_PARAMETER;
	pin = text(env, jpin);
	if (*(*z)->pin != '\0' && (pin == NULL || strcmp(pin, (*z)->pin) != 0))
		rc = STUB_PIN_FALSCH;
	free(pin);
	return rc;
}

JNI(EricGetPublicKey)(JNIEnv *env, jobject self, jlong handle, jstring pin, jobject schluessel)
{
	Zertifikat *z;
	char *b64;
	int rc = pruefe(env, handle, pin, &z);

	if (rc == ERIC_OK) {
		b64 = base64(z->daten, strlen(z->daten), 1);
		anhaengen(env, schluessel, b64);
		free(b64);
	}
	return rc;
}

/* baut das vollstaendige XML mit TransferHeader; nur das letzte Element darf fehlen, wenn optional gesetzt ist */
static int transferHeader(JNIEnv *env, jstring jblock, const char **namen, jstring *argumente, int anzahl,
                          int letztesOptional, jobject fehlertext, jobject aus)
{
	char *block = text(env, jblock), *werte[9], *xml = NULL, meldung[128];
	size_t groesse, laenge;
	FILE *f;
	int i, rc = ERIC_OK;

	for (i = 0; i < anzahl; i++)
		werte[i] = text(env, argumente[i]);
	if (nutzdatenblock(block, &laenge) == NULL) {
		anhaengen(env, fehlertext, "Das XML enthält keinen <Nutzdatenblock>.");
		rc = ERIC_UNGUELTIGER_PARAMETER;
	}
	for (i = 0; i < anzahl && rc == ERIC_OK; i++)
		if (leer(werte[i]) && !(letztesOptional && i == anzahl - 1)) {
			snprintf(meldung, sizeof meldung, "Das Argument %s fehlt.", namen[i]);
			anhaengen(env, fehlertext, meldung);
			rc = ERIC_UNGUELTIGER_PARAMETER;
		}
	if (rc == ERIC_OK) {
		f = open_memstream(&xml, &groesse);
		fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Norrivia><TransferHeader>", f);
		for (i = 0; i < anzahl; i++)
			if (!leer(werte[i]))
				fprintf(f, "<%s>%s</%s>", namen[i], werte[i], namen[i]);
		fprintf(f, "</TransferHeader><DatenTeil>%s</DatenTeil></Norrivia>", block);
		fclose(f);
		anhaengen(env, aus, xml);
		free(xml);
	}
	for (i = 0; i < anzahl; i++)
		free(werte[i]);
	free(block);
	return rc;
}

JNI(EricCreateTH2)(JNIEnv *env, jobject self, jstring block, jstring datenartVersion, jobject fehlertext, jobject aus)
{
	static const char *namen[] = { "DatenartVersion" };

	return transferHeader(env, block, namen, &datenartVersion, 1, 0, fehlertext, aus);
}

JNI(EricCreateTH1)(JNIEnv *env, jobject self, jstring block, jstring version, jstring verfahren, jstring datenart,
                   jstring vorgang, jstring testmerker, jstring herstellerId, jstring datenLieferant,
                   jstring versionClient, jstring publicKey, jobject fehlertext, jobject aus)
{
	static const char *namen[] = { "Version", "Verfahren", "DatenArt", "Vorgang", "Testmerker", "HerstellerID",
	                               "DatenLieferant", "VersionClient", "TransportSchluessel" };
	jstring argumente[] = { version, verfahren, datenart, vorgang, testmerker, herstellerId, datenLieferant,
	                        versionClient, publicKey };

	return transferHeader(env, block, namen, argumente, 9, 1, fehlertext, aus);
}

/* nimmt die Rolle des Servers ein: prueft das empfangene XML und fuellt die Antwort */
static int senden(JNIEnv *env, const char *xml, const char *antwortXml, jobject antwort)
{
	if (leer(xml))
		return ERIC_UNGUELTIGER_PARAMETER;
	anhaengen(env, antwort, antwortXml);
	if (strstr(xml, "<TransferHeader") == NULL)
		return ERIC_TRANSFER_ERR_XML_THEADER;
	if (strstr(xml, "<NutzdatenHeader") == NULL)
		return ERIC_TRANSFER_ERR_XML_NHEADER;
	return ERIC_OK;
}

JNI(EricSend)(JNIEnv *env, jobject self, jstring proxyServer, jstring proxyPort, jstring proxyUser,
              jstring proxyPwd, jstring jxml, jobject antwort)
{
	char *xml = text(env, jxml);
	int rc = senden(env, xml, xml, antwort);

	free(xml);
	return rc;
}

JNI(EricSignAndSend)(JNIEnv *env, jobject self, jstring proxyServer, jstring proxyPort, jstring proxyUser,
                     jstring proxyPwd, jlong handle, jstring pin, jstring jxml, jobject antwort)
{
	Zertifikat *z;
	char *xml, *kodiert, *beantwortet = NULL;
	const char *block;
	size_t laenge, groesse;
	FILE *f;
	int rc = pruefe(env, handle, pin, &z);

	if (rc != ERIC_OK)
		return rc;
	xml = text(env, jxml);
	/* der Server verschluesselt den Nutzdatenblock seiner Antwort fuer den Inhaber des Schluessels */
	if ((block = nutzdatenblock(xml, &laenge)) != NULL) {
		kodiert = base64(block, laenge, 1);
		f = open_memstream(&beantwortet, &groesse);
		fprintf(f, "%.*s%s%s", (int)(block - xml), xml, kodiert, block + laenge);
		fclose(f);
		free(kodiert);
	}
	rc = senden(env, xml, beantwortet ? beantwortet : xml, antwort);
	free(beantwortet);
	free(xml);
	return rc;
}

JNI(EricDekodiere)(JNIEnv *env, jobject self, jlong handle, jstring pin, jstring jblock, jstring verfahren, jobject aus)
{
	Zertifikat *z;
	char *block, *dekodiert = NULL;
	const char *inhalt;
	size_t laenge;
	int rc = pruefe(env, handle, pin, &z);

	if (rc != ERIC_OK)
		return rc;
	block = text(env, jblock);
	if ((inhalt = nutzdatenblock(block, &laenge)) == NULL || (dekodiert = base64(inhalt, laenge, 0)) == NULL)
		rc = ERIC_UNGUELTIGER_PARAMETER;
	else {
		anhaengen(env, aus, "<Nutzdatenblock>");
		anhaengen(env, aus, dekodiert);
		anhaengen(env, aus, "</Nutzdatenblock>");
	}
	free(dekodiert);
	free(block);
	return rc;
}

typedef struct { JNIEnv *env; jobject puffer; int meldungen; } Fehlerausgabe;

static void sammle(void *daten, xmlErrorPtr fehler)
{
	Fehlerausgabe *ausgabe = daten;
	char zeile[1024];

	snprintf(zeile, sizeof zeile, "Zeile %d: %s", fehler->line, fehler->message ? fehler->message : "\n");
	anhaengen(ausgabe->env, ausgabe->puffer, zeile);
	ausgabe->meldungen++;
}

/* prueft jede Art von XML gegen das angegebene Schema */
JNI(EricCheckXml)(JNIEnv *env, jobject self, jint art, jstring jxmlPfad, jstring jxsdPfad, jobject fehler)
{
	char *xmlPfad = text(env, jxmlPfad), *xsdPfad = text(env, jxsdPfad);
	Fehlerausgabe ausgabe = { env, fehler, 0 };
	xmlSchemaParserCtxtPtr parser;
	xmlSchemaValidCtxtPtr pruefung;
	xmlSchemaPtr schema;
	int rc = STUB_XML_UNGUELTIG;

	if (leer(xmlPfad) || leer(xsdPfad))
		rc = ERIC_UNGUELTIGER_PARAMETER;
	else {
		xmlSetStructuredErrorFunc(&ausgabe, sammle);
		parser = xmlSchemaNewParserCtxt(xsdPfad);
		xmlSchemaSetParserStructuredErrors(parser, sammle, &ausgabe);
		if ((schema = xmlSchemaParse(parser)) != NULL) {
			pruefung = xmlSchemaNewValidCtxt(schema);
			xmlSchemaSetValidStructuredErrors(pruefung, sammle, &ausgabe);
			if (xmlSchemaValidateFile(pruefung, xmlPfad, 0) == 0)
				rc = ERIC_OK;
			else if (ausgabe.meldungen == 0)
				anhaengen(env, fehler, "Die XML-Datei kann nicht gelesen werden.");
			xmlSchemaFreeValidCtxt(pruefung);
			xmlSchemaFree(schema);
		}
		xmlSchemaFreeParserCtxt(parser);
		xmlSetStructuredErrorFunc(NULL, NULL);
	}
	free(xmlPfad);
	free(xsdPfad);
	return rc;
}
