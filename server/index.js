// Local Parse server for the app's tests. Mounted at /1 so the app's server URL
// http://127.0.0.1:1337/1/ works.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname);

const port = Number(process.env.PORT || 1337);
const serverURL = process.env.SERVER_URL || `http://127.0.0.1:${port}/1`;

const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  appId: '10RG3OLnAzfLeAp9KVEAPP_ID_PART_PLACEHOLDERCCnWJHOY6U',
  clientKey: 'hp09ZH1kOpCLIENT_KEY_PART_PLACEHOLDERCCnWJHOY6U',
  masterKey: process.env.MASTER_KEY || 'local-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  // The default GridFS files adapter needs MongoDB; keep files on disk in ./files
  // (the adapter's folder is relative to the working directory, set below).
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
  // Parse.com (which SDK 1.17 was written against) made new users publicly readable; the app
  // queries other users (nickname/email checks, lists) and sets no ACLs itself.
  enforcePrivateUsers: false,
  // Parse Server hides and refuses queries on _User.email (error 119); the join screen checks
  // for a taken email with such a query. An empty list only sticks with OwnerExempt false.
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  enableProductPurchaseLegacyApi: true,
  // Stand-in for mail delivery (password reset mails): accepted, nothing is sent.
  appName: 'soyou',
  publicServerURL: serverURL,
  emailAdapter: { sendMail: async () => {} },
  logLevel: process.env.LOG_LEVEL || 'info',
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/1', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse server on ${serverURL}/`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
